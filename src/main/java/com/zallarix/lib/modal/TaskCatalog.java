/*
 * Describes one task kind: type, points, weiDian, title, description and how many remain today.
 */
package com.zallarix.lib.modal;

public class TaskCatalog {
	public int taskType;
	public int points;
	public int weiDian;
    public int todayLeft = 5;
	public String title;
	public String desc;
	
	/**
	 * Copies every argument, and left replaces the default of 5.
	 */
	public TaskCatalog(int type, int pnum, int gnum, String name, String description, int left) {
		this.taskType = type;
		this.points =  pnum;
		this.weiDian = gnum;
		this.title = name;
		this.desc = description;
        this.todayLeft = left;
	}
}

/*
 * Static fields holding one UserDetail and a UserLabel array, null until assigned.
 */
package com.zallarix.weiyu.ui;

import com.zallarix.lib.modal.UserDetail;
import com.zallarix.lib.modal.UserLabel;

public class DataHolder {

    public static UserDetail udetail = null;

    public static UserLabel[] lbls = null;
}

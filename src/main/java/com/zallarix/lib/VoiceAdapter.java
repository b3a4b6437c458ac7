/*
 * Binds a list of voice items to rows showing the poster's avatar, age, level, name, title and
 * duration. Taps on the play area and on the avatar go to the caller's PlayCallback, which decides
 * what to play or open. Avatars come from ImgAsyncLoad: a bitmap it returns at once is shown
 * directly. Otherwise a default image based on sex is shown until the load callback finds the
 * row's ImageView by tag in the ListView and sets the bitmap.
 */
package com.zallarix.lib;

import android.content.Context;
import com.zallarix.weiyu.utils.TimeUtil;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallarix.lib.ImgAsyncLoad.ImageCallBack;
import com.zallarix.lib.modal.VoiceItem;
import com.zallarix.weiyu.R;

import java.util.List;

public class VoiceAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<VoiceItem> voices;
    private PlayCallback playCallback;
    private ListView lv;
    /**
     * One loader per adapter, shared by all rows.
     */
    private ImgAsyncLoad asyncLoad = new ImgAsyncLoad();

    public VoiceAdapter(Context context, ListView view, List<VoiceItem> list,
                        PlayCallback pCallback) {
        this.playCallback = pCallback;
        this.inflater = LayoutInflater.from(context);
        this.voices = list;
        lv = view;
    }

    @Override
    public int getCount() {
        // Rows map one to one onto the list, with no header row.
        return voices.size();
    }

    @Override
    public Object getItem(int position) {
        return voices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewholder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_voice_simple, null);
            viewholder = new ViewHolder();
            viewholder.identView = (ImageView) convertView.findViewById(R.id.img_item1_ident);
            viewholder.ageView = (TextView) convertView.findViewById(R.id.tv_item1_age);
            viewholder.levelView = (TextView) convertView.findViewById(R.id.tv_item1_level);
            viewholder.nameView = (TextView) convertView.findViewById(R.id.tv_item1_name);
            viewholder.titleView = (TextView) convertView.findViewById(R.id.tv_item1_sign);
            viewholder.vlongView = (TextView) convertView.findViewById(R.id.tv_playctrl_vlong);
            viewholder.playButton = (Button) convertView.findViewById(R.id.btn_ctrl_play);
            viewholder.playInc = convertView.findViewById(R.id.inc_partplay);
            convertView.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) convertView.getTag();
        }

        // The item is final so the listeners capture this row's item. Both listeners are set again
        // on every bind, so a recycled row never keeps a previous item.
        final VoiceItem voice = voices.get(position);
        viewholder.playInc.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playCallback.Playing(voice);
            }
        });


        viewholder.identView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playCallback.toDetail(voice);
            }
        });
        SetItemData(viewholder, voice);
        return convertView;
    }

    void PlayClick(VoiceItem voice) {
        playCallback.Playing(voice);
    }

    /**
     * Sex 0 gives the woman age background and any other value the man one. The default avatar
     * instead checks for Sex 1, so a value such as 2 gets a man background but a woman avatar.
     */
    void SetItemData(ViewHolder holder, VoiceItem voice) {
        holder.ageView.setText(String.valueOf(TimeUtil.age(voice.Birthday)));
        holder.levelView.setText(UtilTools.Point2Level(voice.Points));
        if (voice.Sex == 0) {
            holder.ageView.setBackgroundResource(R.drawable.btn_woman);
        } else {
            holder.ageView.setBackgroundResource(R.drawable.btn_man);
        }
        holder.titleView.setText(voice.VoiceTile);
        holder.nameView.setText(voice.Nick);
        holder.vlongView.setText(String.valueOf(voice.Vlong) + "''");

        // The tags include VoiceID, which makes them unique per item, so later tag lookups in the
        // ListView find only the row that still shows this voice.
        holder.playButton.setTag("btn_" + voice.VoiceID);
        String identtag = "ident_" + voice.VoiceID;
        holder.identView.setTag(identtag);
        // Clears the avatar first so a recycled row does not show the previous item's image while
        // loading.
        holder.identView.setImageBitmap(null);
        Bitmap tmpBitmap = asyncLoad.loadBitmap(voice.GetIdent(), identtag, voice.Sex,
                new ImageCallBack() {

                    @Override
                    public void loadSuc(Bitmap bmp, String tag) {
                        // If the row has since been rebound to another voice, its tag differs, the
                        // lookup returns null and the bitmap is dropped.
                        ImageView img = (ImageView) lv.findViewWithTag(tag);
                        if (img != null) {
                            img.setImageBitmap(bmp);
                        }
                    }
                });

        if (tmpBitmap != null) {
            holder.identView.setImageBitmap(tmpBitmap);
        }else{
            if(voice.Sex == 1){
                holder.identView.setImageResource(R.drawable.man_default);
            }else{
                holder.identView.setImageResource(R.drawable.woman_default);
            }
        }
    }

    private class ViewHolder {
        public Button playButton;
        public ImageView identView;
        public TextView nameView, titleView, levelView, ageView, vlongView;
        public View playInc;
    }

    /**
     * Implemented by the list's owner to handle a play request or opening a voice's details.
     */
    public interface PlayCallback {
        public void Playing(VoiceItem voice);

        public void toDetail(VoiceItem voice);
    }

}

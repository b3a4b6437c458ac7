/*
 * Shows the logged-in user's voices in two tabs, published (pub 1) and unpublished (pub 0), and
 * each tab has its own PullView, list and adapter. The vlist, adapter and pvVoices fields always
 * point at the tab on screen, and switching tabs reassigns them and swaps curpage with otherPage.
 * A background runnable fetches a page for the current tab and posts it to asyncHandler. The
 * handler builds the tab's adapter on its first result, replaces the list for page 1 and appends
 * for later pages. A long press stores the item's position, and the context menu then moves that
 * item to the other tab or deletes it through a NetreqThread request. The local lists change only
 * when the handler gets the success message.
 */
package com.zallarix.weiyu.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallarix.lib.BaseActivity;
import com.zallarix.lib.MacroDef;
import com.zallarix.lib.UtilTools;
import com.zallarix.lib.modal.VoiceItem;
import com.zallarix.network.HttpTool;
import com.zallarix.network.NetreqThread;
import com.zallarix.network.WyInterface;
import com.zallarix.weiyu.PreRecordActivity;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.ui.PullView;
import com.zallarix.weiyu.ui.VoiceLineAdapter;

import java.util.ArrayList;
import java.util.List;

public class VMeListActivity extends BaseActivity {

    public static final String EXTRA_UID = "EXTRA_UID";
    /**
     * Page of the tab on screen, starting at 1: refresh sets it back to 1 and getPager adds 1
     * before a fetch.
     */
    private int curpage = 1;
    /**
     * Page reached in the tab not shown; swapped with curpage when the tab changes.
     */
    private int otherPage = 1;
    /**
     * Items requested per page; a tab's first result shorter than this makes the handler pass
     * false as the second headFooter argument.
     */
    private int pagesize = 15;
    private int uid = 0;
    /**
     * 1 for the published tab, 0 for the unpublished one; picks the list, adapter, view and menu
     * label, and is sent with each list request.
     */
    private int pub = 1;

    private VoiceLineAdapter adapter;
    private VoiceLineAdapter pubAdapter;
    private VoiceLineAdapter privAdapter;

    private PullView pubVoices;
    private PullView privVoices;
    /**
     * The PullView on screen, whose state updatePullview resets after a fetch.
     */
    private PullView pvVoices;

    /**
     * Either pubVlist or privVlist; the positions used by editPub, delVoice and MSG_DEL_SUC index
     * this list.
     */
    private List<VoiceItem> vlist;
    private List<VoiceItem> pubVlist = new ArrayList<VoiceItem>();
    private List<VoiceItem> privVlist = new ArrayList<VoiceItem>();
    /**
     * Index in vlist of the last long-pressed row, or -1 before any long press.
     */
    private int currPos = -1;
    private static int MSG_GOCHA = 16;
    private static int MSG_NODATA = 17;
    private static int MSG_EDIT_SUC = 18;
    private static int MSG_DEL_SUC = 19;

    /**
     * True until the first data for the tab arrives, which is when that tab's adapter is built and
     * attached.
     */
    private boolean isFirstPub = true;
    private boolean isFirstPriv = true;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        uid = HttpTool.GetLogin();
        setContentView(R.layout.activity_vlist);
        setHead(true, true, "", "录制", listener);
        // The published tab is the one shown at start.
        pvVoices = pubVoices = (PullView) findViewById(R.id.pv_voices);
        privVoices = (PullView) findViewById(R.id.priv_voices);
        vlist = pubVlist;
        // Loads page 1 of the published tab off the UI thread.
        new Thread(runnable).start();
        // Both views get the context menu; it opens after the long-click listener has recorded
        // currPos.
        registerForContextMenu(pubVoices);
        registerForContextMenu(privVoices);
        setListener(pubVoices);
        setListener(privVoices);
    }

    /**
     * Hides the header title and shows the two tab buttons instead, both wired to the same click
     * listener as the header.
     */
    @Override
    protected void setHead(boolean hasprev, boolean hasnext, String prevname, String nextname,
            View.OnClickListener clickListener) {
        super.setHead(hasprev, hasnext, prevname, nextname, clickListener);

        TextView title = (TextView) findViewById(R.id.tv_header_title);
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.rel_for_voice_btn);
        Button publicVoiceBtn = (Button) findViewById(R.id.btn_public_voice);
        Button privateVoiceBtn = (Button) findViewById(R.id.btn_private_voice);
        title.setVisibility(View.GONE);
        relativeLayout.setVisibility(View.VISIBLE);
        publicVoiceBtn.setText("已公开");
        privateVoiceBtn.setText("未公开");
        publicVoiceBtn.setOnClickListener(clickListener);
        privateVoiceBtn.setOnClickListener(clickListener);
    }

    private void setListener(PullView pv) {
        pv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView lv = (ListView) parent;
                // getItem is called on the list view's own adapter with the raw position, so no
                // header offset is taken off here, unlike the long-click listener.
                VoiceItem item = (VoiceItem) lv.getAdapter().getItem(position);
                Intent intent = new Intent(VMeListActivity.this, VDetailActivity.class);
                intent.putExtra("EXTRA_AUTOPLAY", 1);
                intent.putExtra("EXTRA_VID_KEY", item.VoiceID);
                startActivity(intent);
            }
        });
        pv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                // the list header takes position 0
                currPos = pos - 1;
                Log.i("lwy.weiyu", "onItemLongClick currPos===" + currPos);
                // Returning false leaves the long click unconsumed, so the registered context menu
                // still opens.
                return false;
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle("操作");
        // Item 0 moves the voice to the other tab, so its label depends on the tab; item 1
        // deletes.
        if (pub == 1) {
            menu.add(0, 0, 0, "不公开");
        } else {
            menu.add(0, 0, 0, "公开");
        }
        menu.add(0, 1, 0, "删除");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Both actions act on the row stored by the long-click listener.
        if (item.getItemId() == 0) {
            editPub(currPos);

        } else if (item.getItemId() == 1) {
            delVoice(currPos);
        }
        return true;
    }

    /**
     * Works on the tab on screen: resets its pull state, then either shows the no-more-data toast
     * or refreshes the adapter.
     */
    void updatePullview(boolean gotdata) {
        pvVoices.setState(0);
        if (!gotdata) {
            UtilTools.showT(this, "没有更多数据");
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Both callbacks change curpage before starting a new fetch thread, and the runnable reads it
     * when it runs.
     */
    private PullView.PullViewCallback icallback = new PullView.PullViewCallback() {

        @Override
        public void refresh() {
            curpage = 1;
            new Thread(runnable).start();
        }

        @Override
        public void getPager() {
            curpage += 1;
            new Thread(runnable).start();
        }
    };

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Reads pub and curpage when the thread runs and sends them with the result, so the
            // result goes to the tab and page it was fetched for. An empty page appends nothing.
            int reqPub = pub;
            int reqPage = curpage;
            List<VoiceItem> tmpItems = WyInterface.GetVoiceList(reqPage, pagesize, uid, reqPub);
            // The empty-page message carries no tab, so updatePullview reports it against the tab
            // on screen.
            if (tmpItems.size() == 0) {
                asyncHandler.sendEmptyMessage(MSG_NODATA);
                return;
            }
            Message msg = Message.obtain();
            msg.what = MSG_GOCHA;
            msg.obj = tmpItems;
            // arg1 carries the tab and arg2 the page, so the handler is not affected by a tab
            // switch made during the request.
            msg.arg1 = reqPub;
            msg.arg2 = reqPage;
            asyncHandler.sendMessage(msg);
        }
    };

    /**
     * Created on the UI thread, so every list change and adapter notification below runs there.
     */
    private Handler asyncHandler = new Handler() {

        @SuppressWarnings("unchecked")
        public void handleMessage(android.os.Message msg) {
            if (msg.what == MSG_GOCHA) {
                List<VoiceItem> tmpItems = (List<VoiceItem>) msg.obj;
                // The target list comes from the message's tab, not from the current pub.
                List<VoiceItem> list = msg.arg1 == 1 ? pubVlist : privVlist;
                if (msg.arg1 == 1 && isFirstPub) {
                    isFirstPub = false;
                    // The adapter holds the tab's list itself, so later clears and adds show after
                    // notifyDataSetChanged.
                    pubAdapter = new VoiceLineAdapter(VMeListActivity.this, pubVlist);
                    // The new adapter becomes the current one only if its tab is still on screen.
                    if (pub == 1) {
                        adapter = pubAdapter;
                    }
                    // For example, 10 items on the first page gives headFooter(true, false); 15
                    // items gives headFooter(true, true).
                    if (tmpItems.size() < pagesize) {
                        pubVoices.headFooter(true, false, icallback);
                    } else {
                        pubVoices.headFooter(true, true, icallback);
                    }
                    pubVoices.setAdapter(pubAdapter);
                }
                if (msg.arg1 == 0 && isFirstPriv) {
                    isFirstPriv = false;
                    privAdapter = new VoiceLineAdapter(VMeListActivity.this, privVlist);
                    if (pub == 0) {
                        adapter = privAdapter;
                    }
                    if (tmpItems.size() < pagesize) {
                        privVoices.headFooter(true, false, icallback);
                    } else {
                        privVoices.headFooter(true, true, icallback);
                    }
                    privVoices.setAdapter(privAdapter);
                }
                // Page 1, from a first load or a refresh, replaces the list. Later pages append,
                // so page 2 with 15 items makes 30 in the list.
                if (msg.arg2 == 1) {
                    list.clear();
                }
                list.addAll(tmpItems);
                // A result for the hidden tab only resets that view's state; its adapter is
                // notified when the tab is shown.
                if (msg.arg1 == pub) {
                    updatePullview(true);
                } else {
                    (msg.arg1 == 1 ? pubVoices : privVoices).setState(0);
                }
            } else if (msg.what == MSG_NODATA) {
                updatePullview(false);
            } else if (msg.what == MSG_DEL_SUC) {
                // Removes by currPos from the tab on screen.
                vlist.remove(currPos);
                adapter.notifyDataSetChanged();
            } else if (msg.what == MSG_EDIT_SUC) {
                if (pub == 1) {
                    // The item moves to the end of the other tab's list, which is redrawn when
                    // that tab is shown.
                    privVlist.add(pubVlist.remove(currPos));
                } else {
                    pubVlist.add(privVlist.remove(currPos));
                }
                adapter.notifyDataSetChanged();
            }

        }
    };

    /**
     * Picks the operation type from the tab and sends the request on a NetreqThread; the lists
     * change only in the handler's MSG_EDIT_SUC branch.
     */
    private void editPub(int pos) {
        Log.i("lwy.weiyu", "editPub  currPos===" + pos);
        currPos = pos;
        // pos must be a valid index in vlist, otherwise get throws IndexOutOfBoundsException.
        VoiceItem voiceItem = vlist.get(currPos);
        int opentype;
        if (pub == 1) {
            opentype = 11;
        } else {
            opentype = 10;
        }
        String editUrl = "voice.aspx?act=opevoice&opetype=" + opentype + "&vid=" + voiceItem.VoiceID;
        new NetreqThread(asyncHandler, MSG_EDIT_SUC, editUrl, this.GetHttp()).start();
    }

    /**
     * Sends the delete request for the row at pos; the row is removed from vlist only in the
     * handler's MSG_DEL_SUC branch.
     */
    public void delVoice(int pos) {
        Log.i("lwy.weiyu", "delVoice  currPos===" + pos);
        currPos = pos;
        VoiceItem voiceItem = vlist.get(currPos);
        String delUrl = "voice.aspx?act=opevoice&opetype=5&vid=" + voiceItem.VoiceID;
        new NetreqThread(asyncHandler, MSG_DEL_SUC, delUrl, this.GetHttp()).start();
    }

    public int getPub() {
        return pub;
    }

    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btn_header_back:
                finish();
                break;

            case R.id.btn_public_voice:
                if (pub != 1) {
                    ((Button) findViewById(R.id.btn_public_voice))
                            .setBackgroundResource(R.drawable.topbannerleft_);
                    ((Button) findViewById(R.id.btn_private_voice))
                            .setBackgroundResource(R.drawable.topbannerright);
                    // Each tab keeps its page. If the public tab is at page 3 and the private tab
                    // at page 1, switching to private makes curpage 1 and otherPage 3.
                    int page = curpage;
                    curpage = otherPage;
                    otherPage = page;
                    pub = 1;
                    vlist = pubVlist;
                    pubVoices.setVisibility(View.VISIBLE);
                    privVoices.setVisibility(View.GONE);
                    adapter = pubAdapter;
                    pvVoices = pubVoices;

                    // A null adapter means the tab never got data, so page 1 is fetched; otherwise
                    // the cached list is shown again.
                    if (adapter != null) {
                        if (vlist.size() == 0) {
                            UtilTools.showT(VMeListActivity.this, "没有更多数据");
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        curpage = 1;
                        new Thread(runnable).start();
                    }
                }

                break;

            case R.id.btn_private_voice:
                if (pub != 0) {
                    ((Button) findViewById(R.id.btn_public_voice))
                            .setBackgroundResource(R.drawable.topbannerleft);
                    ((Button) findViewById(R.id.btn_private_voice))
                            .setBackgroundResource(R.drawable.topbannerright_);
                    int page = curpage;
                    curpage = otherPage;
                    otherPage = page;
                    pub = 0;
                    vlist = privVlist;
                    pubVoices.setVisibility(View.GONE);
                    privVoices.setVisibility(View.VISIBLE);
                    adapter = privAdapter;
                    pvVoices = privVoices;

                    if (adapter != null) {
                        if (vlist.size() == 0) {
                            UtilTools.showT(VMeListActivity.this, "没有更多数据");
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        curpage = 1;
                        new Thread(runnable).start();
                    }
                }
                break;

            case R.id.btn_header_next:
                Intent intent = new Intent(VMeListActivity.this, PreRecordActivity.class);
                // The static field is set before the recording screen starts.
                MacroDef.EDIT_MODAL = 3;
                startActivity(intent);
                break;
            }
        }
    };
}

/*
 * Applies AppListLoader's results and filter changes on the handler's thread: message 3 puts
 * adapters[currentType] on the list, 4 hides the progress bar and 5 shows it.
 */
package com.minefen.flow_manager.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.minefen.flow_manager.R;

/**
 * 接受应用数据加载状态，进行数据配置
 */
class AppListHandler extends Handler {
    final AppListFragment owner;

    AppListHandler(AppListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Any exception, such as getView returning null once the fragment has no view, is printed
        // and the message is dropped.
        try {
            // Other codes are ignored.
            switch (msg.what) {
                case 3: {
                    // 设置配置适配器
                    ListView lv = (ListView) owner.getView().getRootView()
                            .findViewById(R.id.frag_app_list);
                    // A zero cache color hint is transparent, so the list background shows while
                    // scrolling.
                    lv.setCacheColorHint(0);
                    lv.setAdapter(owner.adapters[owner.currentType]);
                    break;
                }
                case 4: {
                    ((ProgressBar) owner.getView().getRootView()
                            .findViewById(R.id.app_progressBar))
                            .setVisibility(View.INVISIBLE);
                    break;
                }
                case 5: {
                    ((ProgressBar) owner.getView().getRootView()
                            .findViewById(R.id.app_progressBar))
                            .setVisibility(View.VISIBLE);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

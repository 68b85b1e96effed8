/*
 * Shows a list of ten identical, locally built ClassRoomEntity items under the title "我的收藏" and
 * closes when the action bar's left button is tapped. While visible, it reports page start and end
 * to Umeng analytics under a page name that depends on whether the app is in tourist mode.
 */
package com.pet.client.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pet.client.PetApplication;
import com.pet.client.net.bean.ClassRoomEntity;
import com.pet.client.ui.adapter.PetClasstRoomItemAdapter;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;

import java.util.ArrayList;

/**
 * 我的收藏
 */
public class MyKeepActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Supplies the list rows and also handles their item clicks; it is created in setupView, so it
     * is null until onCreate has run.
     */
    private PetClasstRoomItemAdapter classtRoomItemAdapter;

    @Override
    protected void onResume() {
        super.onResume();

        // onPause repeats this same check, so start and end are reported under the same page name
        // as long as the tourist flag does not change in between.
        if(PetApplication.getInstance().isTourist())
            MobclickAgent.onPageStart("TouristMyKeepActivity");
        else
            MobclickAgent.onPageStart("MyKeepActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(PetApplication.getInstance().isTourist())
            MobclickAgent.onPageEnd("TouristMyKeepActivity");
        else
            MobclickAgent.onPageEnd("MyKeepActivity");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the lv_mypet ListView, which setupView looks up.
        setContentView(R.layout.root_mypet_list);
        setupRootLayout();
    }

    private void setupRootLayout() {
        setupActionBar();
        setupView();
    }

    private void setupView() {
        ListView lv_mypet = (ListView) findViewById(R.id.lv_mypet);
        classtRoomItemAdapter = new PetClasstRoomItemAdapter(this);
        lv_mypet.setAdapter(classtRoomItemAdapter);
        // The same adapter object serves as both data source and click listener.
        lv_mypet.setOnItemClickListener(classtRoomItemAdapter);
        initClassroomContent();
    }

    private void initClassroomContent() {
        ArrayList<ClassRoomEntity> entities = new ArrayList<>();
        // Builds ten entries, each with the same counts, texts and links.
        for (int i = 0; i < 10; i++) {
            ClassRoomEntity entity = new ClassRoomEntity();
            entity.setShareCount(110);
            entity.setTitle("这个是正标题，就显示一行");
            entity.setSubTitle("这个是副标题，显示两行。这个是副标题，显示两行。这个是副标题，显示两行。这个是副标题，显示两行。");
            entity.setZanCount(911);
            entity.setImgUrl("http://infopic.gtimg.com/qq_news/digi/pics/102/102066/102066094_400_640.jpg");
            entity.setContent("http://news.sina.com.cn/c/2014-05-05/134230063386.shtml");
            entities.add(entity);
        }

        classtRoomItemAdapter.AddEntity(entities);
        // Tells the ListView to re-read the adapter's items after they are added.
        classtRoomItemAdapter.notifyDataSetChanged();
    }

    /**
     * Setup the action bar
     */
    private void setupActionBar() {
        // Set up for the left top button and title
        getActivityHelper().setupActionLeftButton("返回",null,this);
        getActivityHelper().setActionBarTitle("我的收藏");
    }

    @Override
    public void onClick(View v) {
        // Only the left action bar button, which setupActionBar wires to this listener, is
        // handled; any other view id is ignored.
        switch (v.getId()) {
            case R.id.actionbar_btn_left: {
                finish();
                break;
            }
        }
    }
}

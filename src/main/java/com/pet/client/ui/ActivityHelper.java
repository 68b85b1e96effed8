/*
 * Wraps an Activity and configures its custom title bar view, actionbar_compat: the left and right
 * buttons, the title, the two-tab moment header, the background and the visibility. Instances come
 * from createInstance. Every setter first calls getActionBarCompat, which lazily fills the
 * linear_title_bar_bg strip with tiled images on first use and then looks up the bar. The
 * activity's content view must already contain actionbar_compat with linear_title_bar_bg inside
 * it, because that lookup has no null checks.
 */
package com.pet.client.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pet.client.util.ActivityUtil;
import com.x.clinet.R;

/**
 * 主页面帮助类
 *
 * @ClassName ActivityHelper
 *
 */
public final class ActivityHelper {

    /**
     * Every method here searches this activity's view tree.
     */
    protected Activity mActivity;

    /**
     * 创建帮助类实例
     */
    public static final ActivityHelper createInstance(Activity activity) {
        return new ActivityHelper(activity);
    }

    protected ActivityHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Calling this only ensures the tiled background strip is built.
     */
    public final void setupActionBar(CharSequence title, int backgroundColor) {
        getActionBarCompat();
    }

    /**
     * 设置左上角按钮
     *
     * @param text
     * @param drawable
     * @param onClickListener
     */
    public final void setupActionLeftButton(String text, StateListDrawable drawable, View.OnClickListener onClickListener) {
        // Nothing happens if the bar or the button is missing. A null drawable keeps the current
        // background. A null text hides the button, though the listener is still attached.
        final ViewGroup actionBar = getActionBarCompat();
        if (null != actionBar) {
            Button mButton = (Button) actionBar.findViewById(R.id.actionbar_btn_left);
            if (null != mButton) {
                mButton.setOnClickListener(onClickListener);
                if (null != drawable) {
                    mButton.setBackgroundDrawable(drawable);
                }
                if (null == text) {
                    mButton.setVisibility(View.GONE);
                } else {
                    mButton.setVisibility(View.VISIBLE);
                    mButton.setText(text);
                }
            }
        }
    }

    /**
     * 设置左上角功能按钮
     *
     * @param text
     * @param onClickListener
     */
    public final void setupActionLeftButton(int text, View.OnClickListener onClickListener) {
        // A negative value hides the button. Any other value goes to setText(int) as a string
        // resource id, so 0 is not treated as "hide".
        final ViewGroup actionBar = getActionBarCompat();
        if (null != actionBar) {
            Button mButton = (Button) actionBar.findViewById(R.id.actionbar_btn_left);
            if (null != mButton) {
                mButton.setOnClickListener(onClickListener);
                if (text < 0) {
                    mButton.setVisibility(View.GONE);
                } else {
                    mButton.setText(text);
                    mButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * 设置右上角功能按钮
     *
     * @param text
     * @param onClickListener
     */
    public final void setupActionRightButton(String text,
                                             View.OnClickListener onClickListener) {
        // Same rules as the String left-button variant, minus the drawable: a null text hides the
        // button.
        final ViewGroup actionBar = getActionBarCompat();
        if (null != actionBar) {
            Button mButton = (Button) actionBar.findViewById(R.id.actionbar_btn_right);
            if (null != mButton) {
                mButton.setOnClickListener(onClickListener);
                if (null == text) {
                    mButton.setVisibility(View.GONE);
                } else {
                    mButton.setText(text);
                    mButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * 卸载actionbar右上角按钮事件
     */
    public final void uninstallRightButton() {
        // Unlike the setup methods, this does not null-check the button, so actionbar_btn_right
        // must exist in the layout.
        final ViewGroup actionBar = getActionBarCompat();
        if (null != actionBar) {
            Button mButton = (Button) actionBar.findViewById(R.id.actionbar_btn_right);
            mButton.setOnClickListener(null);
            mButton.setVisibility(View.GONE);
        }
    }

    /**
     * 设置右上角功能按钮
     *
     * @param text
     * @param onClickListener
     */
    public final void setupActionRightButton(int text, View.OnClickListener onClickListener) {
        // A negative value hides the button; any other value is used as a string resource id.
        final ViewGroup actionBar = getActionBarCompat();
        if (null != actionBar) {
            Button mButton = (Button) actionBar.findViewById(R.id.actionbar_btn_right);
            if (null != mButton) {
                mButton.setOnClickListener(onClickListener);
                if (text < 0) {
                    mButton.setVisibility(View.GONE);
                } else {
                    mButton.setText(text);
                    mButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * 设置标题
     *
     * @param title
     */
    public final void setActionBarTitle(CharSequence title) {
        // Hides the acttionbar_ll tab header so the plain title shows instead; setMomentTitle does
        // the reverse.
        final ViewGroup actionBar = getActionBarCompat();
        if (null != actionBar) {
            ((LinearLayout) actionBar.findViewById(R.id.acttionbar_ll)).setVisibility(View.GONE);
            TextView mTextView = (TextView) actionBar.findViewById(R.id.actionbar_title);
            if (null != mTextView) {
                mTextView.setText(title);
                mTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 设置标题
     *
     * @param title
     */
    public final void setActionBarTitle(int title) {
        // The title is made visible before its null check, so actionbar_title must exist for this
        // variant.
        final ViewGroup actionBar = getActionBarCompat();
        if (null != actionBar) {
            ((LinearLayout) actionBar.findViewById(R.id.acttionbar_ll)).setVisibility(View.GONE);
            TextView mTextView = (TextView) actionBar.findViewById(R.id.actionbar_title);
            mTextView.setVisibility(View.VISIBLE);
            if (null != mTextView) {
                mTextView.setText(title);
            }
        }

    }

    /**
     * 设置标题
     *
     * @param text
     * @param onClickListener
     */
    public final void setActionBarTitle(String text, View.OnClickListener onClickListener) {
        // Like the int variant, this needs actionbar_title to exist. It also makes the title
        // clickable with the given listener.
        final ViewGroup actionBar = getActionBarCompat();
        if (null != actionBar) {
            ((LinearLayout) actionBar.findViewById(R.id.acttionbar_ll)).setVisibility(View.GONE);
            TextView mTextView = (TextView) actionBar.findViewById(R.id.actionbar_title);
            mTextView.setVisibility(View.VISIBLE);
            if (null != mTextView) {
                mTextView.setText(text);
                mTextView.setOnClickListener(onClickListener);
            }
        }
    }

    /**
     * 朋友圈标题
     *
     * @param onClickListener
     */
    public final void setMomentTitle(View.OnClickListener onClickListener) {
        // Shows the tab header and hides the plain title. Both tabs share one listener, which must
        // tell them apart by the clicked view.
        final ViewGroup actionBar = getActionBarCompat();
        if (null != actionBar) {
            ((LinearLayout) actionBar.findViewById(R.id.acttionbar_ll)).setVisibility(View.VISIBLE);
            TextView textHot = (TextView) actionBar.findViewById(R.id.tv_apmi_title_hot);
            textHot.setOnClickListener(onClickListener);
            TextView textNew = (TextView) actionBar.findViewById(R.id.tv_apmi_title_new);
            textNew.setOnClickListener(onClickListener);
            ((TextView) actionBar.findViewById(R.id.actionbar_title)).setVisibility(View.GONE);

        }
    }

    /**
     * A select of 0 highlights the hot tab. Any other value, such as 1 or -1, highlights the new
     * tab instead.
     */
    public final void setMomentSelect(int select) {
        final ViewGroup actionBar = getActionBarCompat();
        if (null != actionBar) {
            TextView textHot = (TextView) actionBar.findViewById(R.id.tv_apmi_title_hot);
            TextView textNew = (TextView) actionBar.findViewById(R.id.tv_apmi_title_new);
            if (select == 0) {
                textHot.setBackgroundResource(R.drawable.pet_title_all_press);
                textNew.setBackgroundResource(R.drawable.pet_title_essence);
            } else {
                textHot.setBackgroundResource(R.drawable.pet_title_all);
                textNew.setBackgroundResource(R.drawable.pet_title_essence_press);
            }
        }
    }

    public final void setActionBarBackrround(Drawable drawable) {
        final ViewGroup actionBar = getActionBarCompat();
        if (null != actionBar) {
            actionBar.setBackgroundDrawable(drawable);
        }
    }

    /**
     * The argument goes to setBackgroundColor, so it must be a color value, not a resource id.
     */
    public final void setActionBarBackground(int id) {
        final ViewGroup actionBar = getActionBarCompat();
        if (null != actionBar) {
            actionBar.setBackgroundColor(id);
        }
    }

    /**
     * 设置ActionBar是否可见
     */
    public final void setActionBarVisible(int visibility) {
        // No null check here: the bar must exist.
        final ViewGroup actionBar = getActionBarCompat();
        actionBar.setVisibility(visibility);
    }

    /**
     * 获取ActionBarCompat
     *
     * @return ViewGroup对象
     */
    public final ViewGroup getActionBarCompat() {
        // The strip is filled only while it has no children, so the first call from any setter
        // builds it and later calls reuse it.
        if (getTitleBarBg().getChildCount() == 0) {
            setBG();
        }
        return (ViewGroup) mActivity.findViewById(R.id.actionbar_compat);
    }

    private LinearLayout getTitleBarBg() {
        // Both lookups are used unchecked; a missing view fails on the next call.
        ViewGroup viewGroup = (ViewGroup) mActivity.findViewById(R.id.actionbar_compat);
        LinearLayout ll_title_bar_bg = (LinearLayout) viewGroup.findViewById(R.id.linear_title_bar_bg);
        return ll_title_bar_bg;
    }

    private void setBG() {
        LinearLayout ll_title_bar_bg = getTitleBarBg();
        int width = ActivityUtil.getWindowsWidth(mActivity);
        // One tile per 19 units of window width, rounded down; for example, a width of 1080 gives
        // 56 tiles.
        int count = width / 19;
        for (int i = 0; i < count; i++) {
            ImageView imageView = new ImageView(mActivity);
            // Every tile gets weight 1.0, so the tiles share the strip's space evenly.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            imageView.setLayoutParams(layoutParams);
            imageView.setBackgroundResource(R.drawable.title_item_bg);
            ll_title_bar_bg.addView(imageView);
        }
    }
}

/*
 * Builds a translucent horizontal panel with reload and close buttons and overlays it on an
 * activity's content. Clicks go to whatever MenuListener is set at click time, so the listener can
 * be set or replaced after construction. setSize must come before show, because show reads width
 * and height once to size the overlay area. show pins the area to the window's top-left corner and
 * the panel to the area's top-right corner.
 */
package com.weldario.play.h5;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/** 浮在 H5 页面区域右上角的菜单：刷新、关闭 */
public class ActionMenu {

    public interface MenuListener {
        void onReload();

        void onClose();
    }

    private final LinearLayout panel;
    private MenuListener menuListener;
    /**
     * Both dimensions default to MATCH_PARENT, so without setSize the area covers the whole
     * content frame and the panel sits at the window's top-right.
     */
    private int width = ViewGroup.LayoutParams.MATCH_PARENT;
    private int height = ViewGroup.LayoutParams.MATCH_PARENT;

    public ActionMenu(Activity activity) {
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setBackgroundColor(Color.argb(0xCC, 0x22, 0x22, 0x22));
        // Each button checks for a null listener, so clicks before setMenuListener do nothing.
        panel.addView(button(activity, "刷新", v -> {
            if (menuListener != null) {
                menuListener.onReload();
            }
        }));
        panel.addView(button(activity, "关闭", v -> {
            if (menuListener != null) {
                menuListener.onClose();
            }
        }));
    }

    public void setMenuListener(MenuListener listener) {
        this.menuListener = listener;
    }

    /** 菜单浮动区域的大小 */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** 把菜单加到 activity 窗口上，位于区域右上角；区域本身不拦截触摸 */
    public void show(Activity activity) {
        FrameLayout area = new FrameLayout(activity);
        area.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        // The panel can have only one parent, so calling show a second time makes addView throw
        // IllegalStateException.
        activity.addContentView(area, new FrameLayout.LayoutParams(width, height,
                Gravity.TOP | Gravity.START));
    }

    private static Button button(Activity activity, String text, View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        return button;
    }
}

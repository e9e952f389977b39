/*
 * Shows a payment-type line and up to two optional lines on a white full-screen TextView. Once the
 * view is laid out, it draws the whole window into a bitmap, saves it through
 * ChristmasActivity.saveToAlbum, toasts the outcome and finishes. start builds the intent that
 * carries the three extras.
 */
package com.weldario.play;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 截屏：显示支付类型，布局完成后把整个窗口画成图片保存到相册.
 */
public class ScreenShotActivity extends Activity {

    private static final String EXTRA_BAY_TYPE = "bayType";
    private static final String EXTRA_A = "a";
    private static final String EXTRA_B = "b";

    public static void start(Context context, String bayType, String a, String b) {
        Intent intent = new Intent(context, ScreenShotActivity.class)
                .putExtra(EXTRA_BAY_TYPE, bayType)
                .putExtra(EXTRA_A, a)
                .putExtra(EXTRA_B, b);
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing bayType extra is appended as the text "null", because that is how
        // StringBuilder appends a null String.
        StringBuilder text = new StringBuilder("支付类型：").append(getIntent().getStringExtra(EXTRA_BAY_TYPE));
        for (String extra : new String[] {EXTRA_A, EXTRA_B}) {
            String value = getIntent().getStringExtra(extra);
            // Empty or missing optional extras are skipped, so no blank lines appear in the
            // captured text.
            if (!TextUtils.isEmpty(value)) {
                text.append('\n').append(value);
            }
        }

        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(22);
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        setContentView(view);
        // Posting waits until after the first layout pass, when the decor view has a real width
        // and height to draw.
        view.post(this::capture);
    }

    private void capture() {
        View decor = getWindow().getDecorView();
        boolean saved = false;
        // A decor view with zero width or height skips drawing, and the failure toast is shown.
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            saved = ChristmasActivity.saveToAlbum(this, bitmap);
        }
        Toast.makeText(this, saved ? "已保存图片至相册" : "保存图片失败，请稍后重试。", Toast.LENGTH_SHORT).show();
        finish();
    }
}

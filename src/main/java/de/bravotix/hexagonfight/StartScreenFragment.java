/*
 * Plays an animated intro and then moves the host ViewPager to page 1. After the first layout it
 * centres a hexagon image, places two texts just past the right edge and paints them with a tiled
 * texture blended with a gradient. The hexagons pulse in alpha, after startDelay they shrink and
 * slide to the top-left corner, then the texts slide in from the right. The jump to the menu is
 * scheduled after startDelay * 2, and a tap on the layout makes it at once.
 */
package de.bravotix.hexagonfight;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Start Screen Fragment
 */
public class StartScreenFragment extends Fragment implements View.OnClickListener {

    public StartScreenFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Without a container nothing is inflated and no animation starts.
        if (container == null) {
            return null;
        }
        // Inflated without attaching; the fragment system adds the returned view itself.
        mainView = inflater.inflate(R.layout.start_screen, container, false);
        init();
        startAnimation();
        return mainView;
    }

    private void init() {
        layout = (FrameLayout) mainView.findViewById(R.id.start_screen_layout);
        layout.setOnClickListener(this);
        hexagons = (ImageView) mainView.findViewById(R.id.start_screen_hexagons);
        textView1 = (TextView) mainView.findViewById(R.id.start_screen_text1);
        textView2 = (TextView) mainView.findViewById(R.id.start_screen_text2);
        Bitmap mTexture = BitmapFactory.decodeResource(getResources(), R.drawable.hexagon_texture_small);
        // The texture tiles in both directions so it fills text of any size.
        hexagonsShader = new BitmapShader(mTexture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }

    private void startAnimation() {
        // Positions depend on measured sizes, which are only known after layout; the listener
        // removes itself so this runs once.
        mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mainView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                FrameLayout.LayoutParams params;
                params = new FrameLayout.LayoutParams(hexagons.getWidth(), hexagons.getHeight());
                // Centres the hexagons using margins; in a 1000 px wide view with a 400 px image
                // the left margin is 300.
                params.leftMargin = (mainView.getWidth() - hexagons.getWidth()) / 2;
                int hexTop = (mainView.getHeight() - hexagons.getHeight()) / 2;
                params.topMargin = hexTop;
                hexagons.setLayoutParams(params);

                params = new FrameLayout.LayoutParams(textView1.getWidth(), textView1.getHeight());
                // A left margin equal to the view width starts each text just off the right edge,
                // where animateText slides it in from.
                params.leftMargin = mainView.getWidth();
                // The first text's top sits at 38.2% of the view height, with the second directly
                // below.
                int text1Top = (int) (0.382 * mainView.getHeight());
                params.topMargin = text1Top;
                textView1.setLayoutParams(params);
                textView1.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                setShader(textView1);

                params = new FrameLayout.LayoutParams(textView2.getWidth(), textView2.getHeight());
                params.leftMargin = mainView.getWidth();
                params.topMargin = text1Top + textView1.getHeight();
                textView2.setLayoutParams(params);
                textView2.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                setShader(textView2);
                animateHexagons();
            }
        });
    }

    private void setShader(final TextView textView) {
        Shader gShader;
        // The gradient runs diagonally across the text from one resource colour to the other and
        // is added onto the texture with PorterDuff ADD.
        gShader = new LinearGradient(0, 0, textView.getWidth(), textView.getHeight(), new int[]{
                getColor(1), getColor(2)},
                new float[]{0, 1}, Shader.TileMode.CLAMP);
        ComposeShader cShader = new ComposeShader(hexagonsShader, gShader, PorterDuff.Mode.ADD);
        textView.getPaint().setShader(cShader);
    }

    private void animateHexagons() {

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(hexagons, "alpha", 1f, .3f);
        objectAnimator.setDuration(duration);
        objectAnimator.setInterpolator(new LinearInterpolator());
        // Five repeats in REVERSE mode give six runs of duration ms, fading between full and 30%
        // alpha for six seconds.
        objectAnimator.setRepeatCount(5);
        objectAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        objectAnimator.start();
        final float scaleFactor = getScaleFactor();
        Handler handler = new Handler();
        // The shrink and slide start after startDelay ms, while the pulse is still running.
        handler.postDelayed(new Runnable() {
            public void run() {
                int left = hexagons.getLeft();
                int top = hexagons.getTop();
                int width = hexagons.getWidth();
                int height = hexagons.getHeight();
                int padding = 20;

                ObjectAnimator objectAnimator;
                objectAnimator = ObjectAnimator.ofFloat(hexagons, "scaleX", 1f, scaleFactor);
                objectAnimator.setDuration(duration);
                objectAnimator.start();
                objectAnimator = ObjectAnimator.ofFloat(hexagons, "scaleY", 1f, scaleFactor);
                objectAnimator.setDuration(duration);
                objectAnimator.start();
                // Scaling about the default centre pivot moves the visible left edge in by width *
                // (1 - s) / 2, so this puts it padding px from the left; left 100, width 400, s
                // 0.5 gives -100 - 100 + 20 = -180.
                objectAnimator = ObjectAnimator.ofFloat(hexagons, "translationX", 0f, -left - width * (1f -
                        scaleFactor) / 2f + padding);
                objectAnimator.setDuration(duration);
                objectAnimator.start();
                objectAnimator = ObjectAnimator.ofFloat(hexagons, "translationY", 0f, -top - height * (1f -
                        scaleFactor) / 2f + padding);
                objectAnimator.setDuration(duration);
                objectAnimator.start();
                animateText();
            }
        }, startDelay);
    }

    private void animateText() {
        Handler handler = new Handler();
        // Runs 100 ms after the hexagons begin to move.
        handler.postDelayed(new Runnable() {
            public void run() {
                // text1 ends 61.8% of the width left of its start, at 38.2% from the left; if it
                // would overrun the right edge it is centred instead, since W - (W + w) / 2 = (W -
                // w) / 2.
                int left = (int) ((-mainView.getWidth()) * 0.618);
                if (textView1.getWidth() + left > 0) {
                    left = - (mainView.getWidth() + textView1.getWidth()) / 2;
                }
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(textView1, "translationX", 0f, left);
                objectAnimator.setDuration(duration);
                objectAnimator.start();
                // text2 starts from text1's offset plus 4/5 of text1's width; if that overruns, it
                // is placed so 26.8% of the spare width (W - w2) is left on its right.
                left += (textView1.getWidth() * 4 / 5);
                if (textView2.getWidth() + left > 0) {
                    left = (int) (-(0.268f * (mainView.getWidth() - textView2.getWidth())) - textView2.getWidth());
                }
                objectAnimator = ObjectAnimator.ofFloat(textView2, "translationX", 0f, left);
                objectAnimator.setDuration(duration);
                objectAnimator.start();
            }
        }, 100);
        // Counted from the hexagon move, so the jump comes 6000 ms after animateHexagons starts.
        handler.postDelayed(new Runnable() {
            public void run() {
                jumpToMainMenu();
            }
        }, startDelay * 2);

    }

    /**
     * Both values are in milliseconds, as postDelayed and setDuration take them.
     */
    private final int startDelay = 2000;
    private final int duration = 1000;
    private ImageView hexagons;
    private View mainView;
    private FrameLayout layout;
    private TextView textView1;
    private TextView textView2;
    private BitmapShader hexagonsShader;

    private int getColor(final int i) {
        // Index 1 gives the gradient start colour; any other index gives the end colour.
        return getResources().getColor(i == 1 ? R.color.button_border : R.color.button_fill_disabled_text);
    }

    /**
     * The hexagons shrink to 35% of the layout width in landscape or 70% in portrait; a 1000 px
     * layout and 500 px image in landscape give 350 / 500 = 0.7.
     */
    private float getScaleFactor() {
        float f = 0.35f;
        if (mainView.getWidth() < mainView.getHeight()) {
            f = 0.7f;
        }
        return (layout.getWidth() * f) / hexagons.getWidth();
    }

    @Override
    public void onClick(final View view) {
        jumpToMainMenu();
    }

    /**
     * Delayed runnables may fire after the fragment is detached, so the activity and pager are
     * null-checked; page 1 is shown with a smooth scroll.
     */
    private void jumpToMainMenu() {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            ViewPager viewPager = (ViewPager) fragmentActivity.findViewById(R.id.startscreen_viewpager);
            if (viewPager != null) {
                viewPager.setCurrentItem(1, true);
            }
        }
    }
}

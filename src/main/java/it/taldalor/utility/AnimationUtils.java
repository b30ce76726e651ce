/*
 * Helpers that start view animations and return them: alpha fades, bottom-margin slides for views
 * inside a RelativeLayout, and ViewPropertyAnimator fades that also change visibility. Each
 * Animation-based helper calls startAnimation itself, so the returned object serves for attaching
 * listeners or cancelling, not for starting. The slide helpers cast the view's layout params to
 * RelativeLayout.LayoutParams, so a view in any other parent throws ClassCastException, at once in
 * showBottom and on the first frame in hideBottom.
 */
package it.taldalor.utility;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class AnimationUtils extends android.view.animation.AnimationUtils
{
    public static Animation fadeOut(View view)
    {
        return fadeOut(view, 250);
    }

    public static Animation fadeIn(View view)
    {
        return fadeIn(view, 250);
    }

    public static Animation fadeOut(View view, int duration)
    {
        Animation mAnimation = new AlphaAnimation(1, 0);
        mAnimation.setInterpolator(new DecelerateInterpolator());
        mAnimation.setDuration(duration);
        // setFillAfter keeps the faded look after the animation ends, but only in drawing; the
        // view's visibility is not changed.
        mAnimation.setFillAfter(true);
        view.startAnimation(mAnimation);
        return mAnimation;
    }

    public static Animation fadeIn(View view, int duration)
    {
        Animation mAnimation = new AlphaAnimation(0, 1);
        mAnimation.setInterpolator(new DecelerateInterpolator());
        mAnimation.setDuration(duration);
        mAnimation.setFillAfter(true);
        view.startAnimation(mAnimation);
        return mAnimation;
    }

    public static Animation hideBottom(final View view, double height, long duration)
    {

        // The margin runs from 0 to minus height, overwriting any starting bottomMargin: for a
        // height of 120 it is 0 at the start, -60 halfway and -120 at the end.
        final double finalBottomMargin = -1 * height;
        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                // The margin is set again on every frame, and each setLayoutParams call asks for a
                // new layout pass.
                params.bottomMargin = (int) (finalBottomMargin * interpolatedTime);
                view.setLayoutParams(params);
            }
        };
        animation.setDuration(duration);
        view.startAnimation(animation);
        return animation;
    }

    public static Animation hideBottom(final View view, double height)
    {
        // A bare null cannot be a long, so this call goes to the AnimationUtilsEvents overload,
        // which uses the 250 ms duration and attaches no listener.
        return hideBottom(view, height, null);
    }

    public static Animation hideBottom(final View view, double height, final AnimationUtilsEvents events)
    {

        Animation ani = hideBottom(view, height, 250);
        if (events != null)
        {
            ani.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // Fires once when the slide ends; the listener is attached right after the
                    // animation is started in the same call.
                    events.animationCompleted();
                }
            });

        }
        return ani;
    }

    public static Animation showBottom(final View view, double height)
    {

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        final double finalBottomMargin = -1 * height;

        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                // The reverse of hideBottom: for a height of 120 the margin is -120 at time 0, -60
                // at 0.5 and 0 at 1.
                params.bottomMargin = (int) (finalBottomMargin - finalBottomMargin * interpolatedTime);
                view.setLayoutParams(params);
            }
        };
        animation.setDuration(250);
        view.startAnimation(animation);
        return animation;
    }

    public static void rippleFeedback(View view)
    {
    }

    public interface AnimationUtilsEvents
    {
        void animationCompleted();
    }

    public static void fadeOutAndGoneView(final View currentView){
        // Alpha goes to 0 over 500 ms and only then is the view set GONE, so it keeps its space
        // during the fade. The listener stays on the view's shared animator, so later animate()
        // calls on the same view also trigger it unless they set their own listener.
        currentView.animate()
                .alpha(0f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        currentView.setVisibility(View.GONE);
                    }
                });
    }

    public static void fadeInAndVisibleView(final View currentView){
        // A view that is GONE when this starts stays hidden during the fade and appears only at
        // its end, at full alpha.
        currentView.animate()
                .alpha(1f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        currentView.setVisibility(View.VISIBLE);
                    }
                });
    }
}

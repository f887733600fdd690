/*
 * Rotates an icon over 300 ms with ObjectAnimator on its rotation property, to 180 degrees for
 * down and back to 0 for up. animateDown and animateUp also tint the icon, white or black, as the
 * animation starts. The rotate-only pair leaves the colour alone. All functions sit in a companion
 * object, so callers need no instance.
 */
package com.symebex.bilimland.utils

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView

class CustomAnimator {
    companion object{

        fun animateDown(icon: View?) {
            // The cast throws for a null icon or for a view that is not an ImageView.
            val iv = icon as ImageView
            // Only the end value is given, so the rotation starts from the current angle. From 0
            // it turns 180 degrees, and from 180 it does not move.
            val animator = ObjectAnimator.ofFloat(icon, "rotation", 180f)
            animator.duration = 300
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    iv.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                }

                override fun onAnimationEnd(animation: Animator) {
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
            animator.start()
        }


        fun animateUp(icon: View?) {
            val iv = icon as ImageView
            val animator = ObjectAnimator.ofFloat(icon, "rotation", 0f)
            animator.duration = 300
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    iv.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                }

                override fun onAnimationEnd(animation: Animator) {

                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
            animator.start()
        }

        fun animateRotateDown(icon: View?) {
            // There is no cast here, so any View type can be rotated.
            val animator = ObjectAnimator.ofFloat(icon, "rotation", 180f)
            animator.duration = 300
            animator.start()
        }

        fun animateRotateUp(icon: View?) {
            val animator = ObjectAnimator.ofFloat(icon, "rotation", 0f)
            animator.duration = 300
            animator.start()
        }
    }
}

/*
 * Base for helpers of the edit activity that are not panels. It holds the activity and a player
 * that is set after construction, and offers empty init and release hooks, a check that the
 * activity is gone and a view lookup through the activity.
 */
package com.calvinia.muscle.editor.activity.beauty;

import android.view.View;

import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.video.player.VideoPlayer;

public class BaseController {

    protected EditActivity activity;
    protected VideoPlayer player;

    public BaseController(EditActivity activity) {
        this.activity = activity;
    }

    public void init() {
    }

    public void release() {
    }

    public void setPlayer(VideoPlayer player) {
        this.player = player;
    }

    public boolean isActivityGone() {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public <T extends View> T findView(int id) {
        return activity.findViewById(id);
    }
}

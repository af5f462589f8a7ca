/*
 * Activity for external entry points. It registers itself with AppManager on create and again on
 * every resume, and removes itself on destroy. On each resume it marks activity through
 * ActivityUtil and then calls an optional ResumeListener.
 */
package com.lanlador.paysdk.framework.ui;

import android.os.Bundle;

import com.lanlador.paysdk.framework.core.AppManager;
import com.lanlador.paysdk.framework.util.ActivityUtil;

/**
 *     外部调用Activity.
 */

public class ExActivity extends BaseActivity
{
    private ResumeListener resumeListener;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().addActivity(this);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        AppManager.getInstance().addActivity(this);
        ActivityUtil.markActive();
        // Runs after super.onResume, so BaseActivity's static ActivityListener is notified before
        // the ResumeListener.
        notifyResumeListener();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        AppManager.getInstance().removeActivity(this);
    }
    
    /**
     * Overloads the static setActivityListener(ActivityListener) by parameter type, and sets only
     * this instance's ResumeListener.
     */
    public  void setActivityListener(ResumeListener resumeListener)
    {
        this.resumeListener=resumeListener;
    }
    
    public void notifyResumeListener()
    {
        if(null!=resumeListener)
        {
            resumeListener.onResumed();
        }
    }
    public interface ResumeListener
    {
        public void onResumed();
    }
}

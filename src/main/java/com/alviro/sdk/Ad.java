/*
 * Declares what an ad must offer: loading that can be started, checked and stopped, a site token,
 * MRAID and debug flags, and a listener.
 */
package com.alviro.sdk;

public interface Ad {

    public void loadAd();
    public boolean isLoading();
    public void stopLoading();

    public String getSiteToken();
    
    public boolean isMraid();
    public void setMraid(boolean mraid);
    public boolean isDebug();
    public void setDebug(boolean debug);
    public AdListener getListener();
    public void setListener(AdListener listener);
}

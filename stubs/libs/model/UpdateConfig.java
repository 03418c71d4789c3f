/*
 * Stand-in for the UpdateAppUtils 2 library, which no registry here serves: update options.
 * This stand-in acts on force and apkSaveName; the Wi-Fi check, MD5 check and notification icon
 * are kept but not acted on.
 */
package model;

public class UpdateConfig {

    private boolean checkWifi;
    private boolean needCheckMd5;
    private int notifyImgRes;
    private String apkSaveName;
    private boolean force;

    public void setCheckWifi(boolean checkWifi) {
        this.checkWifi = checkWifi;
    }

    public void setNeedCheckMd5(boolean needCheckMd5) {
        this.needCheckMd5 = needCheckMd5;
    }

    public void setNotifyImgRes(int notifyImgRes) {
        this.notifyImgRes = notifyImgRes;
    }

    public void setApkSaveName(String apkSaveName) {
        this.apkSaveName = apkSaveName;
    }

    public String getApkSaveName() {
        return apkSaveName;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public boolean isForce() {
        return force;
    }
}

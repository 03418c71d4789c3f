/*
 * Stand-in for the UpdateAppUtils 2 library, which no registry here serves: the look of the
 * update dialog. This stand-in has one plain dialog, so the type is only kept.
 */
package model;

public class UiConfig {

    private String uiType;

    public void setUiType(String uiType) {
        this.uiType = uiType;
    }
}

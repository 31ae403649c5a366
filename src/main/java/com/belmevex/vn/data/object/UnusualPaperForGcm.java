/*
 * A mutable record filled field by field through setters; Gcmtest reads title, driver, number and
 * time through the getters to build its list.
 */
package com.belmevex.vn.data.object;

/**
 * One alarm record from an alarm push, as listed in the alarm notification and the Gcmtest popup.
 */
public class UnusualPaperForGcm {
    /**
     * Each string stays null until its setter runs, and a null one is written as "null" when
     * Gcmtest appends it.
     */
    private String driver;
    private String dateT;
    private String unicode;
    private String abnormalStatus;
    private String title;
    private String number;
    /**
     * False until setOnlyShowContent is called.
     */
    private boolean onlyShowContent;

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getDateT() {
        return dateT;
    }

    public void setDateT(String dateT) {
        this.dateT = dateT;
    }

    public void setUnicode(String unicode) {
        this.unicode = unicode;
    }

    public void setAbnormalStatus(String abnormalStatus) {
        this.abnormalStatus = abnormalStatus;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setOnlyShowContent(boolean onlyShowContent) {
        this.onlyShowContent = onlyShowContent;
    }
}

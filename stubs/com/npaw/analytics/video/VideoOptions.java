/*
 * Stand-in for the NPAW (Youbora) analytics SDK, which no registry serves. NPAW is an analytics
 * service and is not rebuilt: this file keeps only the members the project calls.
 */
package com.npaw.analytics.video;

/**
 * Per-view options describing the content.
 */
public class VideoOptions {
    private String contentTitle;
    private Boolean live;
    private String contentEpisodeTitle;
    private String contentSeason;
    private String contentTvShow;
    private String contentId;
    private String program;
    private String contentType;
    private String contentCustomDimension1;
    private String contentCustomDimension2;
    private String contentChannel;

    public String getContentTitle() { return contentTitle; }
    public void setContentTitle(String value) { contentTitle = value; }
    public Boolean getLive() { return live; }
    public void setLive(Boolean value) { live = value; }
    public String getContentEpisodeTitle() { return contentEpisodeTitle; }
    public void setContentEpisodeTitle(String value) { contentEpisodeTitle = value; }
    public String getContentSeason() { return contentSeason; }
    public void setContentSeason(String value) { contentSeason = value; }
    public String getContentTvShow() { return contentTvShow; }
    public void setContentTvShow(String value) { contentTvShow = value; }
    public String getContentId() { return contentId; }
    public void setContentId(String value) { contentId = value; }
    public String getProgram() { return program; }
    public void setProgram(String value) { program = value; }
    public String getContentType() { return contentType; }
    public void setContentType(String value) { contentType = value; }
    public String getContentCustomDimension1() { return contentCustomDimension1; }
    public void setContentCustomDimension1(String value) { contentCustomDimension1 = value; }
    public String getContentCustomDimension2() { return contentCustomDimension2; }
    public void setContentCustomDimension2(String value) { contentCustomDimension2 = value; }
    public String getContentChannel() { return contentChannel; }
    public void setContentChannel(String value) { contentChannel = value; }
}

/*
 * Holds one user's latest activity as mapped by Jackson from snake_case JSON names. All six fields
 * are Strings, including the user id and the visit time, which are stored unparsed. Unknown JSON
 * properties are ignored.
 */
package com.fennovio.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OnlineUser {

    /**
     * The id is kept as text, so ids are compared as strings rather than numbers.
     */
    @JsonProperty("user_id")
    private String userId;

    @JsonProperty("user_name")
    private String userName;

    /**
     * The visit time is kept as raw text, so sorting or comparing it works on characters, not time
     * values.
     */
    @JsonProperty("last_visit_time")
    private String lastVisitTime;

    @JsonProperty("page_visited")
    private String pageVisited;

    @JsonProperty("url_visited")
    private String urlVisited;

    @JsonProperty("action")
    private String action;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getLastVisitTime() {
        return lastVisitTime;
    }

    public void setLastVisitTime(String lastVisitTime) {
        this.lastVisitTime = lastVisitTime;
    }

    public String getPageVisited() {
        return pageVisited;
    }

    public void setPageVisited(String pageVisited) {
        this.pageVisited = pageVisited;
    }

    public String getUrlVisited() {
        return urlVisited;
    }

    public void setUrlVisited(String urlVisited) {
        this.urlVisited = urlVisited;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}

package edu.stanford.uicommon;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility methods for web apps.
 */
public class UIUtility {

    /**
     * Constructs a new UIUtility object. The HttpServletRequest is used to read the
     * "app_token" request attribute.
     * 
     * @param req
     *            the HttpServletRequest corresponding the current request
     */
    public UIUtility(HttpServletRequest req) {
        request = req;
    }

    /**
     * Appends the request's token to a URL link.
     * 
     * @param link
     *            the link that you want to make uniquely addressable
     * @return null if link is null; otherwise, the link with the token appended.
     */
    public String uniquifyLink(String link) {
        if (link == null) {
            return null;
        } else {
            // Delegates to the buffer overload on a fresh copy, so both overloads produce the same
            // suffix.
            return uniquifyLink(new StringBuffer(link)).toString();
        }
    }

    /**
     * Appends the request's token to a URL link.
     * 
     * @param link
     *            the link that you want to make uniquely addressable.
     * @return null if link is null; otherwise, the same buffer with the token appended.
     */
    public StringBuffer uniquifyLink(StringBuffer link) {
        if (link == null) {
            return null;
        } else {
            // Mutates and returns the caller's buffer. The separator is always "&", never "?". If
            // "app_token" is absent, StringBuffer appends the text "null".
            return link.append("&token=").append((String) request.getAttribute("app_token"));
        }
    }

    /**
     * The attribute is read on each call rather than at construction, so a token set later is
     * still used.
     */
    HttpServletRequest request;
}

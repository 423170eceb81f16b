package edu.stanford.uicommon;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

/**
 * Gives each request a token of its own, which UIUtility.uniquifyLink appends to links.
 */
public class AppToken {

  public static void set(HttpServletRequest request) {
    request.setAttribute("app_token", UUID.randomUUID().toString());
  }
}

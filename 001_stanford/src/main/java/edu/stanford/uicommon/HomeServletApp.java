package edu.stanford.uicommon;

/**
 * The web app's start: its one action is the home page.
 */
public class HomeServletApp extends GenericServletApp {

  protected void registerActions() {
    _app_actions.put(_home_action, new NullAction("show_home.jsp"));
  }
}

package app.installation;

import N4.l_2;

/** Provides the installation id and installation token. */
public interface InstallationTokenProvider {

  /**
   * Callers choose forceRefresh; what it changes is left to each implementation.
   */
  l_2<com.google.firebase.installations.g_2> getToken(boolean forceRefresh);

  l_2<String> getId();
}

package com.torlatro.client.ui;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Uses reflection to register the macOS quit, about and preferences handlers.
 */
public class MacOsIntegration implements InvocationHandler {
  private final LocalSyncFrame window;

  public MacOsIntegration(LocalSyncFrame window) {
    this.window = window;
  }

  /**
   * The flag picks the package of the handler interfaces. Classes and methods are looked up by
   * name at run time, so a missing one raises one of the declared exceptions to the caller.
   */
  public void addEventHandlers(boolean isJdkVersionAbove8) throws
      ClassNotFoundException, NoSuchMethodException, IllegalAccessException,
      InvocationTargetException, InstantiationException {

    Class<?> macEawtAppCl = Class.forName("com.apple.eawt.Application");
    Class<?> quitHandlerCl;
    Class<?> aboutHandlerCl;
    Class<?> prefsHandlerCl;

    // the handler interfaces live in different packages depending on the
    // underlying JDK
    if (isJdkVersionAbove8) {
      quitHandlerCl = Class.forName("java.awt.desktop.QuitHandler");
      aboutHandlerCl = Class.forName("java.awt.desktop.AboutHandler");
      prefsHandlerCl = Class.forName("java.awt.desktop.PreferencesHandler");
    } else {
      quitHandlerCl = Class.forName("com.apple.eawt.QuitHandler");
      aboutHandlerCl = Class.forName("com.apple.eawt.AboutHandler");
      prefsHandlerCl = Class.forName("com.apple.eawt.PreferencesHandler");
    }

    // create one instance of Application
    Object maceawt = macEawtAppCl.getConstructor().newInstance();

    // create the handlers as a Proxy that delegates to this class
    Object handler = Proxy.newProxyInstance(MacOsIntegration.class.getClassLoader(),
        new Class<?>[] { quitHandlerCl, aboutHandlerCl, prefsHandlerCl }, this);

    // finally register the handlers with the Application
    maceawt.getClass().getDeclaredMethod("setQuitHandler", quitHandlerCl)
        .invoke(maceawt, handler);
    // The same proxy is registered for all three handlers.
    maceawt.getClass().getDeclaredMethod("setAboutHandler", aboutHandlerCl)
        .invoke(maceawt, handler);
    maceawt.getClass().getDeclaredMethod("setPreferencesHandler", prefsHandlerCl)
        .invoke(maceawt, handler);
  }

  /**
   * Dispatches on the method name alone, which is the same in both interface packages. Null is
   * returned because the handler methods return nothing.
   */
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    if ("handleQuitRequestWith".equals(method.getName())) {
      window.doCloseAll();
    } else if ("handleAbout".equals(method.getName())) {
      window.showAboutBox();
    } else if ("handlePreferences".equals(method.getName())) {
      window.showPreferencesDialog();
    }
    return null;
  }
}

/*
 * Application subclass that publishes itself through a static accessor in onCreate, before the
 * messenger initializer runs, and reports login state from stored preferences.
 */
package com.albeto;

import android.app.Application;
import android.content.Context;

import com.albeto.messenger.init.MessengerInitializer;

public class AppController extends Application {
   private static AppController instance;
   private static Context context;
   public static boolean isDebugBuild = false;
   public boolean loggedIn = false;

   public static AppController getInstance() {
      return instance;
   }

   public final boolean isLoggedIn() {
      // Reads the flag afresh on each call, defaulting to false, and caches it in the field.
      this.loggedIn = getInstance().getSharedPreferences("QTM", 0).getBoolean("is_login_successful", false);
      return this.loggedIn;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      instance = this;
      context = this;
      MessengerInitializer.initialize(this);
   }
}

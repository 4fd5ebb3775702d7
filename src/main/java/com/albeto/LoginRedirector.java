/*
 * Sends the user from the current activity to one of two login screens, chosen by the static
 * loginTarget, after a one-second delay on the handler, and then finishes that activity.
 * WaitForCallThread polls until the call service reports running, then triggers the same redirect
 * through the handler. The handler field must be assigned before either path runs, because the
 * constructor leaves it null.
 */
package com.albeto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.albeto.messenger.ui.AutoLoginAccountActivity;
import com.albeto.messenger.ui.LoginAccountActivity;
import com.albeto.voip.QTMCallService;

public final class LoginRedirector {
   public Activity activity;
   public Context context;
   SharedPreferences prefs;
   QtmHelper sessionManager;
   public static int loginTarget;
   public Handler handler;
   public WaitForCallThread waitThread;

   public LoginRedirector(Activity activity, Context context) {
      this.activity = activity;
      this.context = context;
      this.prefs = AppController.getInstance().getSharedPreferences("QTM", 0);
      this.sessionManager = QtmHelper.getInstance(context);
   }

   static {
      loginTarget = 0;
   }

   public final void redirectToLogin() {
      this.handler.postDelayed(new Runnable() {
         @Override
         public final void run() {
            // The value 1 opens the manual login screen and 2 the auto-login screen; any other
            // value, including the default 0, makes the delayed task do nothing.
            switch(LoginRedirector.loginTarget) {
            case 1:
               Intent intent = new Intent(LoginRedirector.this.context, LoginAccountActivity.class);
               LoginRedirector.this.context.startActivity(intent);
               LoginRedirector.this.activity.finish();
               return;
            case 2:
               Intent intentj = new Intent(LoginRedirector.this.context, AutoLoginAccountActivity.class);
               LoginRedirector.this.context.startActivity(intentj);
               LoginRedirector.this.activity.finish();
               return;
            }
         }
      }, 1000L);
   }

   public final class WaitForCallThread extends Thread {
      private WaitForCallThread() {
      }

      public WaitForCallThread(byte markerArg) {
         this();
      }

      @Override
      public final void run() {
         while(true) {
            if(QTMCallService.isRunning()) {
               LoginRedirector.this.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                     LoginRedirector.this.redirectToLogin();
                  }
               });
               // The owner's reference is cleared before the thread exits; the redirect itself
               // runs later on the handler's thread.
               LoginRedirector.this.waitThread = null;
               return;
            }

            try {
               // Polls every 30 ms, and an interrupt ends the thread with a RuntimeException
               // rather than stopping quietly.
               this.sleep(30L);
            } catch (InterruptedException e) {
               throw new RuntimeException("waiting thread sleep() has been interrupted");
            }
         }
      }
   }
}

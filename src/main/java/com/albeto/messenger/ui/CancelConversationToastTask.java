/*
 * Runnable that cancels the toast held in the given activity's toast field when it runs.
 */
package com.albeto.messenger.ui;

final class CancelConversationToastTask
  implements Runnable
{
  final MessageConversationActivity activity;

  CancelConversationToastTask(MessageConversationActivity paramMessageView)
  {
    activity = paramMessageView;
  }

  @Override
  public final void run()
  {
    activity.toast.cancel();
  }
}

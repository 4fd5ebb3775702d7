package com.albeto.messenger.ui;

final class MessageConversationActivity$18
  implements Runnable
{
  final MessageConversationActivity activity;

  MessageConversationActivity$18(MessageConversationActivity paramMessageView)
  {
    activity = paramMessageView;
  }

  @Override
  public final void run()
  {
    // The activity's toast must be non-null when this runs.
    activity.toast.cancel();
  }
}

/*
 * Shows one group chat's details once the message service is bound: onServiceReady looks the
 * conversation up by the intent's uuid, and updateView fills the title, name, subject, participant
 * list and invite button from it. onRefreshState redraws the same views, and roster changes go
 * through refreshUi. While the conversation is null, updateView and the invite click do nothing.
 */
package com.albeto.messenger.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.albeto.messenger.R;
import com.albeto.messenger.entities.ConferenceOptions;
import com.albeto.messenger.entities.Conversation;
import com.albeto.messenger.services.QTMMessageService;

/**
 * A group chat's name, subject and participants, with the invite button. Started with action
 * "view_muc" and the conversation's uuid in "uuid".
 */
public class ConferenceDetailsActivity extends BaseActivity implements QTMMessageService.RosterListener {
    private Conversation conversation;
    private TextView nameView;
    private TextView subjectView;
    private TextView participantsView;
    private View inviteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conference_details);
        nameView = (TextView) findViewById(R.id.conference_name);
        subjectView = (TextView) findViewById(R.id.conference_subject);
        participantsView = (TextView) findViewById(R.id.conference_participants);
        inviteButton = findViewById(R.id.conference_invite);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (conversation != null) {
                    inviteToConversation(conversation);
                }
            }
        });
    }

    @Override
    protected void onServiceReady() {
        // A null result leaves the screen empty and makes the invite button do nothing.
        conversation = messageService.getConversation(getIntent().getStringExtra("uuid"));
        updateView();
    }

    @Override
    protected void onRefreshState() {
        updateView();
    }

    @Override
    public void onRosterChanged() {
        refreshUi();
    }

    private void updateView() {
        if (conversation == null) {
            return;
        }
        ConferenceOptions options = conversation.getConference();
        setTitle(conversation.getDisplayName());
        nameView.setText(conversation.getDisplayName());
        // A null subject is shown as an empty string, so the view always gets text.
        subjectView.setText(options.subject == null ? "" : options.subject);
        StringBuilder participants = new StringBuilder();
        for (ConferenceOptions.Participant participant : options.getParticipants()) {
            if (participants.length() > 0) {
                participants.append('\n');
            }
            // Each participant takes one line: the resolved contact's display name, else the
            // address's resource part, else the whole address; a participant with neither adds
            // only the separating newline.
            if (participant.resolved != null) {
                participants.append(participant.resolved.getDisplayName());
            } else if (participant.jid != null) {
                participants.append(participant.jid.resource != null ? participant.jid.resource : participant.jid.toString());
            }
        }
        participantsView.setText(participants);
        // GONE rather than INVISIBLE, so the button takes no space when inviting is not allowed.
        inviteButton.setVisibility(options.canInvite() ? View.VISIBLE : View.GONE);
    }
}

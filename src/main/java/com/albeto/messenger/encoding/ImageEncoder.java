package com.albeto.messenger.encoding;

import com.albeto.messenger.protocol.media.ImageFile;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PublishItem;
import org.jivesoftware.smackx.pubsub.packet.PubSub;

/**
 * Builds the PEP publish requests of an avatar (XEP-0084) for the account's own PEP service.
 */
public final class ImageEncoder {

    public static final String DATA_NODE = "urn:xmpp:avatar:data";
    public static final String METADATA_NODE = "urn:xmpp:avatar:metadata";

    private ImageEncoder() {
    }

    /**
     * The data item: the Base64 image under the item id sha1sum.
     */
    public static PubSub encode(ImageFile file) {
        StandardExtensionElement data = StandardExtensionElement.builder("data", DATA_NODE)
                .setText(file.image).build();
        return PubSub.createPubsubPacket(null, IQ.Type.set,
                new PublishItem<>(DATA_NODE, new PayloadItem<>(file.sha1sum, data)));
    }

    /**
     * The metadata item that points contacts at the data item.
     */
    public static PubSub encodeMetadata(ImageFile file) {
        StandardExtensionElement info = StandardExtensionElement.builder("info", METADATA_NODE)
                .addAttribute("id", file.sha1sum)
                .addAttribute("bytes", String.valueOf(file.size))
                .addAttribute("type", file.mimeType)
                .addAttribute("width", String.valueOf(file.width))
                .addAttribute("height", String.valueOf(file.height))
                .build();
        StandardExtensionElement metadata = StandardExtensionElement.builder("metadata", METADATA_NODE)
                .addElement(info).build();
        return PubSub.createPubsubPacket(null, IQ.Type.set,
                new PublishItem<>(METADATA_NODE, new PayloadItem<>(file.sha1sum, metadata)));
    }
}

package io.DorveTra.App;

/**
 * CHANNEL_ONE_ID must equal the channel id that ELServiceWlink.initData creates, because
 * NotificationClient deletes the channel by this value.
 */
public class Constant {
    public static final String CHANNEL_ONE_ID="MyService";
    public static final String CHANNEL_ONE_NAME="service";
}

package io.DorveTra.App;

/**
 * The channel of the service's foreground notification: ELServiceWlink.initData creates it and
 * NotificationClient deletes it.
 */
public class Constant {
    public static final String CHANNEL_ONE_ID="MyService";
    public static final String CHANNEL_ONE_NAME="service";
}

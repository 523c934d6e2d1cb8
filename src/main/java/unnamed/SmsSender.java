package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * NetworkBridge implementation that prepares SMS text messages for phone numbers.
 */
class SmsSender extends NetworkBridge{

    public SmsSender(){
    }

    /** Opens an SMS connection to the given number and sets up a text message. */
    public void send(String phone, String text) throws IOException{
        String dest = new StringBuffer().append("sms://").append(phone).toString();

        MessageConnection mc = null;
        try{
            mc = (MessageConnection)Connector.open(dest);
            TextMessage msg = (TextMessage)mc.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(text);
        }finally{
            if(mc != null) mc.close();
        }
    }

}

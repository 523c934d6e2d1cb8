package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * NetworkBridge implementation that sends SMS text messages to phone numbers.
 */
class SmsSender extends NetworkBridge{

    public SmsSender(){
    }

    /** Opens an SMS connection to the given number and sends the text as a text message. */
    public void send(String phone, String text) throws IOException{
        String dest = new StringBuffer().append("sms://").append(phone).toString();

        MessageConnection mc = null;
        try{
            mc = (MessageConnection)Connector.open(dest);
            TextMessage msg = (TextMessage)mc.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(text);
            mc.send(msg);
        }finally{
            if(mc != null) mc.close();
        }
    }

}

/*
 * Sends a text message through the wireless messaging API to a number, with an optional port.
 * While sendingDisabled is true it returns true without opening any connection.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender
{
  // disabled
  private static boolean sendingDisabled = true;

  /**
   * Returns false if opening, sending or closing fails, for example with an IOException or a
   * denied SecurityException. The sent counter advances only after a successful send and close.
   * synchronized lets only one send run at a time.
   */
  public static synchronized boolean sendSms(String msisdn, String applicationPort, String contents)
  {
    if (sendingDisabled)
    {
      return true;
    }
    MessageConnection smsconn = null;
    boolean result = true;
    try
    {
      String url = "sms://" + msisdn;
      if ( (applicationPort != null) && (applicationPort.length() > 0))
      {
        url = url + ":" + applicationPort;
      }
      System.out.println(url);
      smsconn = (MessageConnection) Connector.open(url);
      TextMessage txtmessage = (TextMessage) smsconn.newMessage("text");
      txtmessage.setAddress(url);
      txtmessage.setPayloadText(contents);
      smsconn.send(txtmessage);
    }
    catch (IOException| SecurityException e)
    {
      result = false;
    }

    if (smsconn != null)
    {
      try
      {
        smsconn.close();
      }
      catch (Exception e)
      {
        System.out.println("smsconn.close() error!!!");
        return false;
      }

      if (result)
      {
        GameCanvas.countSentSms();
      }
      return result;
    }
    else
    {
      return false;
    }
  }
}

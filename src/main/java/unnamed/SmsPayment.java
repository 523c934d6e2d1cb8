/*
 * Runs a purchase paid by text messages. startPayment loads stored credit, works out what is still
 * owed and shows a priced prompt through the listener. start then runs one round on a new thread:
 * it sends at most one message, adds its value to credit, and either reports success or asks for
 * the next message. startPayment must come first, because run relies on the price, remainingDue
 * and credit it sets. Credit is written back to the record store at the end of every round, so
 * partial payment survives a failure or cancel.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public class SmsPayment implements Runnable {
    private String customerServiceText;
    private String promptText;
    private String statusText;
    private String savedText;

    private Thread worker;
    private NetworkBridge storeSession;
    private Labeled listener;

    /**
     * price is the full cost, credit the amount paid so far including stored leftovers,
     * remainingDue the difference, and smsPerUnit the amount each message pays.
     */
    private int price;
    private int remainingDue;
    private int credit;
    private int sentCount;
    private int smsPerUnit;

    private String lastMessage;

    /**
     * forChina only selects which session NetworkBridge.create returns.
     */
    public SmsPayment(Labeled listener, boolean forChina) {
        this.customerServiceText = "客服电话：012-34567890";
        this.promptText = "短信点播看游戏秘技，";
        this.statusText = "";
        this.savedText = "数据已存储。";
        this.smsPerUnit = 1;

        this.listener = listener;
        this.storeSession = NetworkBridge.create(forChina);
    }

    public void setCustomerServiceText(String s) {
        this.customerServiceText = s;
    }

    public void setPromptText(String s) {
        this.promptText = s;
    }

    public void setSmsPerUnit(int v) {
        this.smsPerUnit = v;
    }

    private void resetSentCount() {
        this.sentCount = 0;
    }

    /**
     * Start the payment process and set the listener text to 'text'.
     * 
     * @param itemName
     *            name of item to purchase
     * @param fullPrice
     *            cost of item
     */
    public void startPayment(String itemName, int fullPrice) {
        resetSentCount();
        price = fullPrice;

        credit = loadCredit();

        String savedTextMsg = "";
        // Example: credit 3 and price 5 give remainingDue 2; credit 7 gives 0; no stored credit
        // gives the full 5.
        if (credit > 0) {
            if (credit < fullPrice) {
                remainingDue = fullPrice - credit;
            } else {
                remainingDue = 0;
            }
        } else {
            remainingDue = price;
        }
        // The test is not zero, not greater than zero, so a negative stored credit also produces
        // this sentence.
        if (credit != 0) {
            StringBuffer buf = new StringBuffer();
            buf.append("由于您上次存余");
            buf.append(credit);
            buf.append("元，");
            buf.append("所以本次只需支付信息费");
            buf.append(remainingDue);
            buf.append("元，");
            buf.append("需发送");
            // divide truncates, so 5 due at 2 per message reports 2 messages.
            buf.append(SmsPayment.divide(remainingDue, smsPerUnit));
            buf.append("条短信，");
            buf.append(smsPerUnit);
            buf.append("元/条（不含通信费）。");
            savedTextMsg = buf.toString();
        }

        String creditTextMsg = "";
        {
            // Only when credit covers the whole price: credit 7 and price 5 report 2 left over.
            if (remainingDue == 0) {
                StringBuffer buf = new StringBuffer();
                buf.append("发送成功后您将剩余");
                buf.append(credit - fullPrice);
                buf.append("元。");
                creditTextMsg = buf.toString();
            }
        }
        StringBuffer baseText = new StringBuffer();
        baseText.append(promptText);
        baseText.append(itemName);
        baseText.append("需支付信息费");
        baseText.append(fullPrice);
        baseText.append("元，");
        baseText.append("需发送");
        baseText.append(SmsPayment.divide(fullPrice, smsPerUnit));
        baseText.append("条短信，");
        baseText.append(smsPerUnit);
        baseText.append("元/条（不含通信费）。");

        // The newline is added only when at least one extra sentence exists.
        if (!savedTextMsg.equals("") || !creditTextMsg.equals("")) {
            baseText.append("\n"); //$NON-NLS-1$
            baseText.append(savedTextMsg);
            baseText.append(creditTextMsg);
        }

        if (!customerServiceText.equals("")) { //$NON-NLS-1$
            baseText.append("\n");
            baseText.append(customerServiceText);
        }

        if (!statusText.equals("")) { //$NON-NLS-1$
            baseText.append("\n");
            baseText.append(statusText);
        }

        String text = baseText.toString();
        notifyMessage(text);
    }

    public void start() {
        startThread();
    }

    private void notifyMessage(String text) {
        lastMessage = text;
        listener.setName(text);
    }

    private void appendMessage(String text) {
        StringBuffer buf = new StringBuffer();
        buf.append(lastMessage);
        buf.append(text);
        String newText = buf.toString();
        notifyMessage(newText);
    }

    private int loadCredit() {
        int result = 0;
        // Credit is kept as decimal text in record 1. A missing record gives 0, but malformed text
        // makes parseInt throw out of startPayment.
        byte[] buf = readRecord("ye.sy");
        if (buf != null) {
            String str = new String(buf, 0, buf.length);
            result = Integer.parseInt(str);
        }
        return result;
    }

    private void saveCredit(int credit) {
        String str = String.valueOf(credit);
        byte[] buf = str.getBytes();
        writeRecord("ye.sy", buf);
    }

    private void startThread() {
        worker = null;
        worker = new Thread(this);
        worker.start();
    }

    private void sendOneSms() throws java.io.IOException {
        {
            // Progress lines number messages from 1, using sentCount + 1.
            int index = sentCount + 1;
            StringBuffer msg = new StringBuffer();
            msg.append("第");
            msg.append(index);
            msg.append("条短信发送中，请稍候……");
            msg.append("\n");
            String text = msg.toString();
            appendMessage(text);
        }

        String dest = listener.getName();
        String content = listener.getLabel();
        // If send throws, sentCount is not increased and run reports the failure.
        storeSession.send(dest, content);

        {
            int index = sentCount + 1;
            StringBuffer msg = new StringBuffer();
            msg.append("第");
            msg.append(index);
            msg.append("条短信发送成功。");
            msg.append("\n");
            String text = msg.toString();
            appendMessage(text);
        }

        sentCount++;
    }

    public void run() {
        try {
            final String emptyStr = ""; //$NON-NLS-1$
            // Clearing the text first means each round's output replaces the startPayment prompt.
            notifyMessage(emptyStr);

            if (remainingDue > 0) {
                sendOneSms();

                // Credit grows only after send returns. Example: price 5, credit 3, one per
                // message gives credit 4 and remainingDue 1.
                credit += smsPerUnit;
                remainingDue = price - credit;
            }

            // When startPayment already found nothing due, no message is sent and the round goes
            // straight to success.
            if (remainingDue <= 0) {
                // succeeded
                appendMessage("付费成功！");

                appendMessage(savedText);
                listener.deactivate();
                // Leftover credit carries over: credit 7 and price 5 keep 2. The clamp stops it
                // going below zero.
                credit -= price;
                if (credit <= 0) {
                    credit = 0;
                }
            } else {
                // more messages are still needed
                {
                    int remainingCount = SmsPayment.divide(remainingDue,
                            smsPerUnit);

                    StringBuffer msg = new StringBuffer();
                    msg.append("您已成功发送");
                    msg.append(sentCount);
                    msg.append("条，还需发送");
                    msg.append(remainingCount);
                    msg.append("条。\n");
                    String text = msg.toString();
                    appendMessage(text);
                }
                {
                    int index = sentCount + 1;

                    StringBuffer msg = new StringBuffer();
                    msg.append("点击“确定”开始发送第");
                    msg.append(index);

                    msg.append("条短信，");
                    msg.append(smsPerUnit);
                    msg.append("元/条（不含通信费）。");
                    msg.append("\n");
                    msg.append("点击“返回”放弃购买（您已支付的费用下次仍可使用）。");

                    String text = msg.toString();
                    appendMessage(text);

                    listener.activate();
                }
            }
        } catch (Exception e) {
            {
                // On failure, credit and remainingDue keep the values from before this round,
                // because credit is only raised after a successful send.
                int index = sentCount + 1;
                StringBuffer msg = new StringBuffer();
                msg.append("第");
                msg.append(index);
                msg.append("条短信发送失败！");
                msg.append("\n");

                String text = msg.toString();
                appendMessage(text);
            }
            {
                StringBuffer msg = new StringBuffer();
                msg.append("您已成功付费");
                msg.append(credit);
                msg.append("元，尚有");
                msg.append(remainingDue);
                msg.append("元未支付。");
                msg.append("\n");

                msg.append("点击“重试”继续发送短信，点击“返回”放弃购买（您已支付的费用会被记录，下次仍可使用）。");

                String text = msg.toString();
                appendMessage(text);

            }
            // The listener is refreshed so the retry and give up choices in the text can be shown.
            listener.refresh();
        } finally {
            // Credit is saved after success, after a partial round and after failure alike.
            saveCredit(credit);
        }
    }

    /**
     * Plain integer division; a smsPerUnit of 0 throws ArithmeticException.
     */
    private static int divide(int full, int avg) {
        int count = full / avg;
        return count;
    }

    /**
     * Opens the store, creating it if absent, and returns record 1 or null when the store is
     * empty. The inner finally closes the store, and any exception is printed and yields null.
     */
    static byte[] readRecord(String recordName) {
        byte[] result = null;
        RecordStore storage = null;
        try {
            try {
                final boolean createIfAbsent = true;
                storage = RecordStore.openRecordStore(recordName,
                        createIfAbsent);
                if (storage.getNumRecords() > 0) {
                    final int index = 1;
                    result = storage.getRecord(index);
                }
            } finally {
                if (storage != null) {
                    storage.closeRecordStore();
                    storage = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Overwrites record 1 when the store has records, otherwise adds the first record. Errors are
     * printed and swallowed, so callers never learn a save failed.
     */
    static void writeRecord(String recordName, byte[] record) {
        try {
            RecordStore storage = null;
            try {
                final boolean createIfAbsent = true;
                storage = RecordStore.openRecordStore(recordName,
                        createIfAbsent);

                final int index = 1;
                if (storage.getNumRecords() > 0) {
                    final int offset = 0;
                    final int numBytes = record.length;
                    storage.setRecord(index, record, offset, numBytes);
                } else {
                    final int offset = 0;
                    final int numBytes = record.length;
                    storage.addRecord(record, offset, numBytes);
                }
            } finally {
                if (storage != null) {
                    storage.closeRecordStore();
                    storage = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

package unnamed;

/**
 * Whole-record storage by store name: each name is its own RecordStore holding record 1. The
 * bodies are SmsPayment's; load gives null when there is no record, and neither call throws.
 */
final class RecordStorage
{
    private RecordStorage()
    {
    }

    public static byte[] load(String name)
    {
        return SmsPayment.readRecord(name);
    }

    public static void save(String name, byte[] data)
    {
        SmsPayment.writeRecord(name, data);
    }
}

/*
 * Shares one MegabyteConverter through a lazily created singleton. The converter is built once,
 * together with the provider, and getConverter returns that same object on every call.
 */
package units;

public class SizeConverterProvider {
    private static volatile SizeConverterProvider instance;
    private final boolean enabled = true;
    private final SizeConverter converter = createConverter();

    private SizeConverterProvider() {
    }

    private SizeConverter createConverter() {
        return new MegabyteConverter();
    }

    public static SizeConverter getConverter() {
        return getInstance().currentConverter();
    }

    private SizeConverter currentConverter() {
        return converter;
    }

    public static SizeConverterProvider getInstance(){
        if (instance == null){
            synchronized (SizeConverterProvider.class){
                // The second null check under the lock keeps racing threads from building two
                // providers.
                if (instance == null) {
                    instance = new SizeConverterProvider();
                }
            }
        }
        return instance;
    }
}

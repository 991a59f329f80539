package unnamed;

import com.oracle.truffle.api.Option;
import com.oracle.truffle.api.instrumentation.TruffleInstrument;
import org.graalvm.options.OptionCategory;
import org.graalvm.options.OptionDescriptors;
import org.graalvm.options.OptionKey;
import org.graalvm.options.OptionStability;

/**
 * Loaded by the Truffle host when the option cfr is true (--cfr, or -Dpolyglot.cfr=true):
 * guest-language calls are then recorded by CFR.
 */
@TruffleInstrument.Registration(id = "cfr", name = "CFR")
public final class CfrInstrument extends TruffleInstrument {
    @Option(name = "", help = "Record guest-language calls in the CFR trace.", category = OptionCategory.USER, stability = OptionStability.STABLE)
    static final OptionKey<Boolean> ENABLED = new OptionKey<>(false);

    @Override
    protected void onCreate(Env env) {
        CFR.INSTANCE.bind(env);
    }

    @Override
    protected OptionDescriptors getOptionDescriptors() {
        return new CfrInstrumentOptionDescriptors();
    }
}

package util.tm;

import com.tallmaple.gcl.BnBinding;

/**
 * Stand-in for the TM management daemon's GCL test client (which can't be had): told of a binding
 * the daemon changes. The stand-in's bindings file is read once, so no change is ever reported.
 */
public interface BindingListener {

	void bindingChanged(BnBinding binding);
}

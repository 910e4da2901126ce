package kd.isc.iscb.util.misc.mem;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Whether memory control is on (for the current tenant); the platform sets the implementation into REF.
 */
public interface MemoryControl {

	AtomicReference<MemoryControl> REF = new AtomicReference<MemoryControl>();

	boolean isEnabled();
}

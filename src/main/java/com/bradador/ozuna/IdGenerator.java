package com.bradador.ozuna;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that no other PendingIntent of the process shares. */
public class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	static int next() { return lastId.incrementAndGet(); }
}

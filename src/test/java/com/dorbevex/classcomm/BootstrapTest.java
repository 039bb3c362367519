/*
 * Runs Bootstrap.main with no arguments and with an unknown flag after a valid one, capturing
 * standard output, and expects the help text both times.
 */
package com.dorbevex.classcomm;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class BootstrapTest {

	/** Nothing listens on 47463 here, so a start that tried to connect would throw. */
	@Test
	public void helpWithoutArgumentsAndOnUnknownFlag() throws Exception {
		for(String[] args : new String[][]{{}, {"-id", "t1", "-x"}}){
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PrintStream stdout = System.out;
			System.setOut(new PrintStream(out, true));
			try{
				Bootstrap.main(args);
			}finally{
				// Restored in finally so a throwing main cannot leave later tests writing into the
				// buffer.
				System.setOut(stdout);
			}
			assertTrue(out.toString(), out.toString().startsWith("help:\n-id ID"));
		}
	}
}

package edu.stanford.registry3.dbpool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads lines typed on standard input.
 */
public class SimpleInput {

    private static final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

    /**
     * Prints the prompt and reads one line; null at the end of the input.
     */
    public static String readLine(String prompt) {
        System.out.print(prompt + " ");
        System.out.flush();
        try {
            return in.readLine();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
    }
}

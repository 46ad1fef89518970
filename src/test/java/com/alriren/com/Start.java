package com.alriren.com;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Runs the app's services as Android would, from a file of commands in the form of Android's am
 * tool, one a line (see the README):
 * startservice ServiceClass action [--es KEY VALUE] [--ez KEY true|false] [--ei KEY N] [--el KEY N]
 * call method [args...]
 * It prints every broadcast the app sends to its clients.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        AndroidHost host = new AndroidHost();
        // Without -Dcommands, Paths.get receives null and throws NullPointerException.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
            String[] words = line.trim().split("\\s+");
            // A blank line splits to one empty word and is skipped, as is a line starting with
            // "#".
            if (words[0].isEmpty() || words[0].startsWith("#"))
                continue;
            System.out.println("> " + line.trim());
            if (words[0].equals("startservice")) {
                host.start(intent(host, words));
            } else if (words[0].equals("call")) {
                // The remaining words are passed as strings.
                Object result = host.call(words[1], (Object[]) Arrays.copyOfRange(words, 2, words.length));
                System.out.println("returned " + result);
            } else {
                throw new IllegalArgumentException("unknown command: " + line);
            }
            // Cleared after printing so each command shows only its own broadcasts.
            for (Intent broadcast : host.broadcasts)
                System.out.println("broadcast " + broadcast.getAction() + " " + broadcast.getExtras());
            host.broadcasts.clear();
        }
    }

    static Intent intent(AndroidHost host, String[] words) throws ClassNotFoundException {
        // A name without a dot is looked up in com.alriren.com.
        String className = words[1].contains(".") ? words[1] : "com.alriren.com." + words[1];
        Intent intent = new Intent(words[2], null, host.app, Class.forName(className));
        // Options are read as option, key and value triples from the fourth word on; a trailing
        // incomplete triple is ignored. Values cannot contain spaces, as lines are split on
        // whitespace.
        for (int i = 3; i + 2 < words.length; i += 3) {
            String key = words[i + 1];
            String value = words[i + 2];
            switch (words[i]) {
                case "--es":
                    intent.putExtra(key, value);
                    break;
                case "--ez":
                    // Anything other than "true", in any case, gives false.
                    intent.putExtra(key, Boolean.parseBoolean(value));
                    break;
                case "--ei":
                    // "@array/name" is looked up by name, dropping its 7-character prefix; an
                    // unknown name gives id 0.
                    intent.putExtra(key, value.startsWith("@array/")
                            ? host.app.getResources().getIdentifier(value.substring(7), "array", host.app.getPackageName())
                            : Integer.parseInt(value));
                    break;
                case "--el":
                    intent.putExtra(key, Long.parseLong(value));
                    break;
                default:
                    throw new IllegalArgumentException("unknown option: " + words[i]);
            }
        }
        return intent;
    }
}

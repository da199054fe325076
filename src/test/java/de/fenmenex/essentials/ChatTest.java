/*
 * Exercises the chat features end to end through StandIn: each test starts the plugin on its own
 * temporary folder, feeds console lines such as "join Bob", "op Alice" or "Bob: text", then checks
 * the lines printed after the latest run call. A printed line starts with its receiver in
 * brackets, so "[Carl] ..." means Carl got that message. saw only looks at output already there,
 * while await keeps polling until its time limit runs out.
 */
package de.fenmenex.essentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Chat formatting and ignore, chat commands, private messages, mail. */
class ChatTest {
    /**
     * JUnit makes a fresh folder for each test, so config, nicknames, ignores and mail never carry
     * over from one test to the next.
     */
    @TempDir
    Path dir;

    @Test
    void chatUsesGroupFormatsNicknamesAndIgnores() throws Exception {
        // Only the vip group gets a format here, so a player without the vip permission gets the
        // plain "Name: message" line checked further down.
        String cfg = "{\"chat\": {\"groupFormats\": {\"vip\": \"&6VIP {player} > {message}\"}}}";
        try (StandIn s = new StandIn(dir, cfg)) {
            s.run("join Alice", "op Alice", "join Bob", "join Carl", "perm Bob glymeraessentials.group.vip");
            // The colour code is taken out of the printed text, so "hello &cthere" reaches Carl as
            // "hello there".
            s.run("Bob: hello &cthere").saw("[Carl] VIP Bob > hello there");
            // Alice has no vip permission node but is an operator, and the expected line shows the
            // vip format with her nickname filling {player}.
            s.run("Alice: /nick Ally", "Alice: hi").saw("[Bob] VIP Ally > hi");
            s.run("Carl: yo").saw("[Bob] Carl: yo");
            // After Carl ignores Bob, Alice still gets Bob's message, and the next assertion
            // checks that Carl got nothing from Bob in this run.
            s.run("Carl: /ignore Bob", "Bob: anyone?").saw("[Alice] VIP Bob > anyone?");
            assertFalse(s.printed("[Carl] VIP Bob"));
        }
    }

    @Test
    void nickRealnameMeBroadcastHelpopClearchat() throws Exception {
        try (StandIn s = new StandIn(dir, null)) {
            // Bob may not set his own nickname, but the operator can set it for him by adding a
            // target name.
            s.run("join Alice", "op Alice", "join Bob", "Bob: /nick Bobby").saw("[Bob] [GE] You don't have permission");
            s.run("Alice: /nick Bobby Bob").saw("Nickname of Bob set to Bobby.");
            // The lower-case "bob" still resolves, and the answer names the nickname first and
            // then the real name.
            s.run("Alice: /realname bob").saw("[Alice] [GE] Bobby is Bob.");
            s.run("Bob: /me waves at &call").saw("[Alice] * Bobby waves at all");
            s.run("Alice: /broadcast Restart soon").saw("[Bob] [Broadcast] Restart soon");
            s.run("Bob: /helpop I am stuck").saw("[Alice] [HelpOp] Bob: I am stuck");
            // The confirmation comes from the same helpop run, so saw checks it without running
            // anything new.
            s.saw("[Bob] [GE] Your message was sent to the team.");
            s.run("Alice: /clearchat").saw("[Bob] [GE] Chat cleared by Alice.");
            // The regex matches a line that holds only Bob's prefix and a single space, and the
            // test expects exactly 60 of these blank lines.
            assertEquals(60, s.count("^\\[Bob\\]  $"));
            s.run("Alice: /nick off").saw("Nickname removed.");
        }
    }

    @Test
    void privateMessagesReplySpyAndIgnore() throws Exception {
        try (StandIn s = new StandIn(dir, null)) {
            s.run("join Alice", "op Alice", "join Bob", "join Carl", "Alice: /spy").saw("Social spy enabled.");
            // The lower-case "carl" still finds Carl; the message reaches Carl and is copied to
            // Alice because she turned on social spy.
            s.run("Bob: /msg carl hi there").saw("[Carl] [Bob -> me] hi there");
            s.saw("[Alice] [SPY] Bob -> Carl: hi there");
            s.run("Carl: /reply hey").saw("[Bob] [Carl -> me] hey");
            // After the ignore, Bob still sees his own echo for /msg and /reply, but the next
            // assertions check that neither Carl nor the spy gets them.
            s.run("Carl: /ignore Bob", "Bob: /msg Carl again", "Bob: /reply sneaky").saw("[Bob] [me -> Carl] again");
            s.saw("[Bob] [me -> Carl] sneaky");
            assertFalse(s.printed("[Carl] [Bob -> me]") || s.printed("[SPY] Bob -> Carl"));
            s.run("Carl: /ignore list").saw("[Carl]  - Bob");
            s.run("Carl: /unignore all", "Carl: /ignore list").saw("You are not ignoring anyone.");
            s.run("Bob: /msg Bob me").saw("Talking to yourself again?");
        }
    }

    @Test
    void mailSendListReadDeleteClearAndLoginNotice() throws Exception {
        try (StandIn s = new StandIn(dir, null)) {
            // Carl joins and quits first so that he is a known player; mail to a name that has
            // never joined is refused.
            s.run("join Carl", "quit Carl", "join Bob", "Bob: /mail send Carl see you at the docks").saw("Mail sent to Carl.");
            s.run("Bob: /mail send Carl second").saw("Mail sent to Carl.");
            s.run("join Carl").saw("[Carl] [GE] You have 2 unread mail(s)!");
            s.run("Carl: /mail list").saw("#1 [NEW] from Bob");
            // "0s ago" holds because both mails were sent within the same second as the read.
            s.run("Carl: /mail read").saw("#2 from Bob (0s ago): second");
            // Mails are numbered from 1, so deleting #1 leaves only one mail in the list.
            s.run("Carl: /mail delete 1", "Carl: /mail list").saw("Your mailbox (1):");
            s.run("Carl: /mail delete 5").saw("Mail #5 not found.");
            s.run("Carl: /mail clear", "Carl: /mail read").saw("Your mailbox is empty.");
            s.run("Bob: /mail send Nobody hi").saw("Player 'Nobody' has never joined this server.");
        }
    }
}

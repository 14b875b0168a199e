// Stand-in for Paper's server: the console, which prints what it is sent as plain text.
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;

public final class CraftConsoleCommandSender implements CommandSender {
    private final List<String> messages = new ArrayList<>();

    /** Every line sent so far, as plain text. */
    public List<String> getMessages() { return messages; }

    @Override
    public void sendMessage(String message) {
        String testo = message.replaceAll("§.", "");
        messages.add(testo);
        System.out.println(testo);
    }

    @Override
    public void sendMessage(Component message) { sendMessage(PlainTextComponentSerializer.plainText().serialize(message)); }

    @Override
    public String getName() { return "CONSOLE"; }
}

/*
 * Walks a truce's life through a player, from the surface death that starts it to the end message.
 * Along the way it checks the weaker and partly blocked mobs nearby, the count kept across a
 * logout, and the wy truce commands. It also checks the per-player turn that spreads work over 20
 * or 4 ticks, and the nearest-player search with its radius and exclusions.
 */
package it.f66.weyland;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BiPredicate;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.craftbukkit.CraftPlayer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityCombustByEntityEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TreguaTest {
    @TempDir
    Path dir;

    /**
     * The last action bar sent, as plain text. It throws IndexOutOfBoundsException if none was
     * sent.
     */
    static String barra(CraftPlayer p) { return Banco.piano(p.getActionBars().get(p.getActionBars().size() - 1)); }

    @Test
    void chiMuoreInSuperficieHaLaTregua() throws Exception {
        // Livello 12 in superficie, per vedere il tetto 10 della tregua di livello 1.
        Banco b = new Banco(dir).config("surface: [1, 5]", "surface: [12, 12]").accendi();
        CraftPlayer p = b.server.join("Anna");
        b.server.tick(40);
        b.ucciso(p, b.nasce(EntityType.ZOMBIE, "world", 0.5, 64, 3.5));
        // The same state Regole.morteInSuperficie gives from an empty state: level 1, 300 s,
        // memory 1 for 1800 s.
        assertEquals(new Regole.Stato(1, 300, 1, 1800), b.plugin.tregua.stato(p));
        assertEquals(1, p.getMetadata(Tregua.META_TREGUA).get(0).value());
        assertEquals(List.of("&bTruce", "&aActive here", "&7Ends in &f5:00"), p.getMetadata(Tregua.META_TABELLA).get(0).value());
        p.respawn();
        b.server.tick(3);
        assertEquals("Truce: monsters near you on the surface are weaker.", barra(p));

        Mob creeper = b.nasce(EntityType.CREEPER, "world", 5.5, 64, 0.5), z = b.nasce(EntityType.ZOMBIE, "world", 5.5, 64, 0.5);
        // A creeper spawned near a player under truce is blocked.
        assertFalse(creeper.isValid());
        // Level 12 from the config is held to the cap of 10 for truce level 1.
        assertEquals(10, b.plugin.statistiche.livello(z));
        // The level-10 health, 20 + 8 = 28, times 0.8 gives 22.4.
        assertEquals((20 + 0.8 * 10) * 0.8, z.getAttribute(Attribute.MAX_HEALTH).getValue(), 1e-9);
        var colpo = Banco.colpo(z, p, 8);
        var fuoco = new EntityCombustByEntityEvent(z, p, 5);
        b.server.getPluginManager().callEvent(colpo);
        b.server.getPluginManager().callEvent(fuoco);
        // 8 damage to the player drops to 6, and the zombie setting her on fire is cancelled.
        assertEquals(6, colpo.getDamage(), 1e-9);
        assertTrue(fuoco.isCancelled());

        b.server.tick(20);
        // Twenty ticks are one second of truce: 300 becomes 299.
        assertEquals(299, b.plugin.tregua.stato(p).secondi());
        p.quit();
        b.server.tick(40);
        // Time offline does not count: after quitting for 40 ticks the rejoined player still has
        // 299.
        assertEquals(299, b.plugin.tregua.stato(b.server.join("Anna")).secondi());
        // The remaining 299 seconds end the truce, and the end is announced on the action bar.
        b.server.tick(20 * 299);
        assertEquals(0, b.plugin.tregua.stato(p).livello());
        assertEquals("Your truce is over.", barra(p));

        assertEquals("Truce of Anna: none", b.scrive(p, "wy truce").get(0));
        // Level 2 gets MINUTI[2] = 600 s, shown as 10:00, and memory 2 with 1800 s, shown as
        // 30:00.
        assertEquals(List.of("Truce of Anna: level 2, 10:00 left (in effect)", "Memory: level 2 (one level less in 30:00)"),
            b.scrive(p, "wy truce 2"));
        assertEquals(List.of("Truce of Anna: none", "Memory: level 0"), b.scrive(p, "wy truce Anna reset"));
        assertEquals(List.of("The truce level must be 0, 1, 2, 3 or reset."), b.scrive(p, "wy truce Anna 5"));
        assertEquals(List.of("Truce of Anna: none", "Memory: level 0"), b.console("wy truce Anna"));
    }

    @Test
    void conDioLaBarraNonSiScrive() throws Exception {
        // With a plugin named Dio at 1.14.0 present, the truce still starts but no action bar text
        // is sent.
        Banco b = new Banco(dir).altro("Dio", Banco.Finto.class, "1.14.0").accendi();
        CraftPlayer p = b.server.join("Anna");
        b.ucciso(p, b.nasce(EntityType.ZOMBIE, "world", 0.5, 64, 3.5));
        p.respawn();
        b.server.tick(3);
        assertEquals(1, b.plugin.tregua.stato(p).livello());
        assertTrue(p.getActionBars().isEmpty());
    }

    @Test
    void ogniGiocatoreHaUnTurnoPerGiro() {
        // Anche con l'hash negativo e con i tick negativi.
        for (UUID id : List.of(new UUID(0, 7), new UUID(0, 0x80000003L), UUID.randomUUID())) {
            // The hash of the UUID (0, 0x80000003) is negative, so these cases also cover a
            // negative remainder.
            conta(id, Tregua::suoTurno, 20);
            conta(id, Targhette::suoTurno, 4);
        }
    }

    /**
     * Each window of giro consecutive ticks, starting at -giro, 0 and 1000, must contain exactly
     * one turn for the player.
     */
    static void conta(UUID id, BiPredicate<UUID, Integer> turno, int giro) {
        for (int inizio : new int[] { -giro, 0, 1000 }) {
            int volte = 0;
            for (int t = inizio; t < inizio + giro; t++) if (turno.test(id, t)) volte++;
            assertEquals(1, volte, id + " da " + inizio);
        }
    }

    @Test
    void ilGiocatorePiuVicinoNelRaggio() {
        // No accendi here: the static searches need only the test server and its players.
        Banco b = new Banco(dir);
        CraftPlayer lontano = b.server.join("Lontano"), morto = b.server.join("Morto"), spettatore = b.server.join("Spettatore"),
            creativo = b.server.join("Creativo"), vicino = b.server.join("Vicino"), altrove = b.server.join("Altrove");
        lontano.teleport(new Location(b.mondo(), 0.5, 64, 32.5));
        morto.teleport(new Location(b.mondo(), 0.5, 64, 2.5));
        morto.setHealth(0);
        spettatore.teleport(new Location(b.mondo(), 0.5, 64, 3.5));
        spettatore.setGameMode(GameMode.SPECTATOR);
        creativo.teleport(new Location(b.mondo(), 0.5, 64, 4.5));
        creativo.setGameMode(GameMode.CREATIVE);
        vicino.teleport(new Location(b.mondo(), 0.5, 64, 10.5));
        altrove.teleport(new Location(b.server.getWorld("world_nether"), 0.5, 64, 0.5));
        Location qui = new Location(b.mondo(), 0.5, 64, 0.5);
        List<Player> tutti = List.of(lontano, morto, spettatore, creativo, vicino, altrove);

        // Dead, spectator, creative and other-world players are skipped, so vicino at 10 wins over
        // lontano at 32.
        assertSame(vicino, Tregua.piuVicino(tutti, qui, 32));
        // lontano sits exactly 32 blocks away, so the radius includes its edge: 32 finds it and 31
        // does not.
        assertSame(lontano, Tregua.piuVicino(List.of(lontano, altrove), qui, 32));
        assertNull(Tregua.piuVicino(List.of(lontano, morto, spettatore, creativo, altrove), qui, 31));
        assertTrue(Tregua.qualcunoEntro(List.of(altrove, lontano), qui, 32));
        assertFalse(Tregua.qualcunoEntro(List.of(altrove, lontano), qui, 31));
    }
}

/**
 * Menu layouts (/25 block 0), menu scripts (/25 block 1) and the six text tables (/26-/31)
 * for DataGen. Formats: see enterMenu, addMenuItem, runScript and loadTexts in RaceGameCanvas.
 *
 * Menus (id 0x80000000 | n): 0 main, 1 play, 2 options, 3 help, 4 about, 6 language, 7 tracks
 * (pager kind 1), 9 controls help, 10 game modes help, 11 exit confirmation, 12 launch.
 * Save bytes used: 4 sound, 5 vibration, 6 language, 8 laps, 9 championship track; session bytes
 * 113 game mode, 114 sub mode, 116 copy of byte 9 (shows "Continue championship"), 118 result.
 */
final class MenuData {
    // Header flags (bits 0-15); bits 16-19 and 20-23 hold the start cursor or the pager's pages and kind.
    static final int LIST = 0x1;
    /**
     * Every header flag is a single distinct bit below bit 16, so the flags combine with | without
     * overlap. For example, the main menu header LIST | CENTER | SELECT | BACK | CURSOR_RESTORE
     * comes to 0x1 + 0x10 + 0x4000 + 0x8000 + 0xF0000 = 0xFC011.
     */
    static final int PAGE = 0x2;
    static final int PAGER = 0x4;
    static final int ASK = 0x8;
    static final int CENTER = 0x10;
    static final int LEFT = 0x20;
    /**
     * LAUNCH sits at bit 8, and SELECT and BACK at bits 14 and 15, so bits 6-7 and 9-13 are set by
     * none of the flags defined here.
     */
    static final int LAUNCH = 0x100;
    static final int SELECT = 0x4000;
    /**
     * Bits 16-23 above BACK hold the wider fields. CURSOR_LANGUAGE works out to 0xE0000 | 0x600000
     * = 0x6E0000. The track pager's 7 << 16 | 1 << 20 is 0x170000, which gives seven pages to
     * match the seven track names at text indices 68-74.
     */
    static final int BACK = 0x8000;
    /** List cursor: restore the last one. */
    static final int CURSOR_RESTORE = 15 << 16;
    /** List cursor: the value of save byte 6 (the language). */
    static final int CURSOR_LANGUAGE = 14 << 16 | 6 << 20;

    // Item kinds (bits 26-28).
    static final int HIDDEN_WHILE_ZERO = 1;
    /**
     * The kinds fit the three-bit field at bits 26-28. Kind 0, which the two-argument item passes,
     * sets none of them.
     */
    static final int ON_OFF = 2;
    static final int NUMBER = 3;

    /** Item word: script id, text index, save slot, kind. */
    static int item(int script, int text, int slot, int kind) {
        // The fields are packed without masking: script takes bits 0-9, text bits 10-18, slot bits
        // 19-25 and kind bits 26-28, so a value wider than its field spills into the next one.
        // Example: item(14, 43, 3, 1) = 0xE | 0xAC00 | 0x180000 | 0x4000000 = 0x418AC0E. With kind
        // at most 7, bit 31 stays clear, so an item word is never negative and never equals the -1
        // terminator.
        return script | text << 10 | slot << 19 | kind << 26;
    }

    /**
     * Shorthand for items with save slot 0 and kind 0, used here for plain entries and for the
     * single text of each page.
     */
    static int item(int script, int text) {
        return item(script, text, 0, 0);
    }

    /** /25 block 0: records id, header, items..., -1. */
    static int[] layout() {
        // Menu ids carry bit 31 and so are negative, while headers and item words stay below bit
        // 29 and are positive; none of them can equal the -1 that closes each record. A record may
        // have no items at all, as with the pager and launch menus, where -1 follows the header
        // directly. The low bits of each id are the menu number that open(n) takes in the scripts.
        return new int[]{
            // main menu; back here opens the exit confirmation
            0x80000000, LIST | CENTER | SELECT | BACK | CURSOR_RESTORE,
            item(1, 6), item(3, 7), item(4, 8), item(5, 9), -1,
            // play modes; "Continue championship" is hidden while byte 116 (byte 9) is 0, so the cursor starts at 0
            0x80000001, LIST | CENTER | SELECT | BACK,
            item(10, 39), item(12, 41), item(13, 42), item(14, 43, 3, HIDDEN_WHILE_ZERO), -1,
            // options, each item with its value
            0x80000002, LIST | CENTER | SELECT | BACK | CURSOR_RESTORE,
            item(15, 44, 4, ON_OFF), item(16, 45, 5, ON_OFF), item(17, 46, 8, NUMBER), item(18, 47), -1,
            // help topics
            0x80000003, LIST | CENTER | SELECT | BACK | CURSOR_RESTORE,
            item(21, 54), item(22, 55), -1,
            // about: text 56 with title, version, studio and the JAD's Support
            0x80000004, PAGE | CENTER | BACK, item(0, 56), -1,
            // languages: exactly the six, in localeCodes order
            0x80000006, LIST | CENTER | SELECT | BACK | CURSOR_LANGUAGE,
            item(19, 0), item(19, 1), item(19, 2), item(19, 3), item(19, 4), item(19, 5), -1,
            // track select: kind-1 pager of 7 pages (the code sets SELECT per page and runs script 24)
            0x80000007, PAGER | CENTER | BACK | 7 << 16 | 1 << 20, -1,
            0x80000009, PAGE | LEFT | BACK, item(0, 57), -1,
            0x8000000A, PAGE | LEFT | BACK, item(0, 58), -1,
            // exit confirmation: question, Yes (preselected), No; no BACK (it would reopen itself before a language is chosen)
            0x8000000B, ASK | CENTER | SELECT, item(0, 48), item(8, 52), item(9, 53), -1,
            // starts the race with the mode in bytes 113-115
            0x8000000C, LAUNCH, -1,
        };
    }

    // Script ops: op << 28 | slot << 8 | value.
    static int ifEq(int slot, int value) {
        // Opcode 1 goes in bits 28-31, the slot in bits 8-27 and the value in bits 0-7. The value
        // is not masked, so anything above 255 changes the slot. Example: ifEq(4, 1) = 0x10000401.
        return 0x10000000 | slot << 8 | value;
    }

    /**
     * ELSE and ENDIF carry no operands, and each ifEq is closed by its own ENDIF. That is why
     * script 17, which nests a second ifEq inside the first one's ELSE, ends with two ENDIFs.
     */
    static final int ELSE = 0x20000000;
    static final int ENDIF = 0x30000000;

    static int set(int slot, int value) {
        // Opcode 5 uses the same operand layout as ifEq: set(118, 6) = 0x50000000 | 0x7600 | 6 =
        // 0x50007606.
        return 0x50000000 | slot << 8 | value;
    }

    static int copy(int slot, int from) {
        // Opcode 6 puts the source slot in the 8-bit value field, so copy(116, 9) = 0x60007409,
        // and a source slot above 255 would spill into the target slot.
        return 0x60000000 | slot << 8 | from;
    }

    static int open(int menu) {
        // Opcode 7 puts the menu number in the slot field and leaves the value at 0. For example,
        // open(7) = 0x70000700, whose menu number matches the low bits of the track select id
        // 0x80000007.
        return 0x70000000 | menu << 8;
    }

    /**
     * Opcode 8 with no operands. Its value equals the main menu id 0x80000000, but the two appear
     * in different blocks.
     */
    static final int GO_BACK = 0x80000000;

    /** Redraws the selected list item as item(0, text, slot, kind). */
    static int rebuild(int text, int slot, int kind) {
        // Shifting right by 10 drops the zero script field, leaving text in bits 0-8, slot in bits
        // 9-15 and kind in bits 16-18 under opcode 0xA. Example: for rebuild(44, 4, ON_OFF), item
        // gives 0x820B000, >> 10 gives 0x2082C, and the op is 0xA002082C. Because the item word is
        // non-negative, the arithmetic shift brings in zeros.
        return 0xA0000000 | item(0, text, slot, kind) >> 10;
    }

    /**
     * Opcodes 0xB, 0xC and 0xD take no operands. Like GO_BACK and rebuild, they have bit 31 set,
     * so these op words are negative.
     */
    static final int MUSIC = 0xB0000000;
    static final int STOP = 0xC0000000;
    static final int VIBRATE = 0xD0000000;

    /** /25 block 1: records id, ops..., -1. */
    static int[] scripts() {
        // Each record opens with the script id that item words hold in bits 0-9; for example, the
        // options item(15, 44, ...) names record 15. Script 1 copies byte 9 into byte 116 before
        // open(1). Script 15 turns byte 4 from 1 into 0 with STOP, and any other value into 1 with
        // MUSIC. Script 17 cycles laps 3, 5, 7: with byte 8 at 5, the first test fails, its ELSE
        // runs the second test, which sets 7. Any value other than 3 or 5 becomes 3. Each toggle
        // ends with rebuild for its own text and slot.
        return new int[]{
            1, copy(116, 9), open(1), -1,
            3, open(2), -1,
            4, open(3), -1,
            5, open(4), -1,
            // exit: result 6
            8, set(118, 6), -1,
            9, GO_BACK, -1,
            // single race (mode 1) and time trial (mode 0) go to the track select
            10, set(113, 1), set(114, 0), open(7), -1,
            12, set(113, 0), set(114, 0), open(7), -1,
            // championship (mode 2) from track 0 or from byte 9, each track with its 1-lap qualifying
            13, set(9, 0), set(113, 2), set(114, 1), open(12), -1,
            14, set(113, 2), set(114, 1), open(12), -1,
            15, ifEq(4, 1), set(4, 0), STOP, ELSE, set(4, 1), MUSIC, ENDIF, rebuild(44, 4, ON_OFF), -1,
            16, ifEq(5, 1), set(5, 0), ELSE, set(5, 1), VIBRATE, ENDIF, rebuild(45, 5, ON_OFF), -1,
            17, ifEq(8, 3), set(8, 5), ELSE, ifEq(8, 5), set(8, 7), ELSE, set(8, 3), ENDIF, ENDIF,
            rebuild(46, 8, NUMBER), -1,
            18, open(6), -1,
            // language picked: result 2 after going back, so the parent menu reopens in the new language
            19, set(118, 2), GO_BACK, -1,
            21, open(9), -1,
            22, open(10), -1,
            // track picked (fixed id)
            24, open(12), -1,
        };
    }

    /**
     * The order matches text indices 0-5 and the six item(19, n) entries of the language menu.
     * texts copies these names unchanged into every table, so each language is listed under its
     * own name.
     */
    static final String[] LANGUAGES = {"English", "Espa\u00f1ol", "Deutsch", "Fran\u00e7ais", "Italiano", "Portugu\u00eas"};
    /**
     * These are copied to text indices 63-67 in every language, just after index 62, which holds
     * the player's own label.
     */
    static final String[] DRIVERS = {"Dario", "Kenji", "Olaf", "Ines", "Bruno"};

    /** Text table of language lang, in localeCodes order: 0 en, 1 es, 2 de, 3 fr, 4 it, 5 pt. */
    static String[] texts(int lang) {
        // The 75 slots cover indices 0-74, the highest being the last track name. Indices that no
        // pair sets, such as 14, 38, 40, 49 or 59-61, keep the blank filled in here.
        String[] t = new String[75];
        for (int i = 0; i < t.length; i++) {
            t[i] = "";
        }
        // This copy runs after the blank fill and before the pairs, so a pair for an index in 0-5
        // or 63-67 would replace the shared name.
        System.arraycopy(LANGUAGES, 0, t, 0, 6);
        System.arraycopy(DRIVERS, 0, t, 63, 5);
        // A lang outside 0-5 throws ArrayIndexOutOfBoundsException here.
        String[] s = TEXTS[lang];
        // Pairs are read two at a time. An odd-length array makes s[i + 1] fail, an index that is
        // not a decimal number makes parseInt throw NumberFormatException, and an index of 75 or
        // more fails on t. If an index repeats, its last text wins.
        for (int i = 0; i < s.length; i += 2) {
            t[Integer.parseInt(s[i])] = s[i + 1];
        }
        // Each call builds a new array, so a caller can change the result without altering
        // LANGUAGES, DRIVERS or TEXTS.
        return t;
    }

    /** Per language: pairs of text index and text. */
    static final String[][] TEXTS = {
        {
            "6", "Play", "7", "Options", "8", "Help", "9", "About",
            "10", "Continue", "11", "Quit race", "12", "Loading...", "13", "Locked", "15", "New record!",
            "16", "Race", "17", "finished!", "18", "Tracks", "19", "New track", "20", "unlocked!",
            "21", "Bonus track", "22", "unlocked!", "23", "Best time", "24", "Grid position", "25", "Time",
            "26", "Standings", "27", "pts", "28", "Qualifying done", "29", "Championship", "30", "Congratulations!",
            "31", "Final position:", "32", "The championship", "33", "is over.", "34", "Maybe next time!",
            "35", "You are champion!", "36", "Best lap", "37", "Time trial",
            "39", "Single race", "41", "Time trial", "42", "New championship", "43", "Continue championship",
            "44", "Sound", "45", "Vibration", "46", "Laps", "47", "Language", "48", "Quit the game?",
            "50", "Off", "51", "On", "52", "Yes", "53", "No", "54", "Controls", "55", "Game modes",
            "56", "%s\nVersion %s\n\n(c) %s\n%S\nSupport:\n%",
            "57", "Steer: left/right or 4/6\nAccelerate: up, 2, 5 or select\nBrake: down or 8\nPause: right soft key",
            "58", "Single race: start last against 5 rivals.\nTime trial: race alone against the clock.\n"
                + "Championship: 6 tracks. A 1-lap run sets the grid, then the race gives points.\n"
                + "Beat a track's best time in a 3-lap race to open the next track.\nLaps: 3, 5 or 7 in Options.",
            "62", "You",
            "68", "Harbour Loop", "69", "Pine Valley", "70", "Red Canyon", "71", "Lakeside", "72", "Old Town",
            "73", "Sand Dunes", "74", "Night Ring",
        },
        {
            "6", "Jugar", "7", "Opciones", "8", "Ayuda", "9", "Acerca de",
            "10", "Continuar", "11", "Abandonar", "12", "Cargando...", "13", "Bloqueado", "15", "\u00a1Nuevo r\u00e9cord!",
            "16", "\u00a1Carrera", "17", "terminada!", "18", "Circuitos", "19", "\u00a1Nuevo circuito", "20", "desbloqueado!",
            "21", "\u00a1Circuito extra", "22", "desbloqueado!", "23", "Mejor tiempo", "24", "Posici\u00f3n de salida",
            "25", "Tiempo", "26", "Clasificaci\u00f3n", "27", "ptos", "28", "Clasificaci\u00f3n hecha", "29", "Campeonato",
            "30", "\u00a1Enhorabuena!", "31", "Posici\u00f3n final:", "32", "El campeonato", "33", "ha terminado.",
            "34", "\u00a1Otra vez ser\u00e1!", "35", "\u00a1Eres el campe\u00f3n!", "36", "Mejor vuelta", "37", "Contrarreloj",
            "39", "Carrera r\u00e1pida", "41", "Contrarreloj", "42", "Nuevo campeonato", "43", "Seguir campeonato",
            "44", "Sonido", "45", "Vibraci\u00f3n", "46", "Vueltas", "47", "Idioma", "48", "\u00bfSalir del juego?",
            "50", "No", "51", "S\u00ed", "52", "S\u00ed", "53", "No", "54", "Controles", "55", "Modos de juego",
            "56", "%s\nVersi\u00f3n %s\n\n(c) %s\n%S\nSoporte:\n%",
            "57", "Girar: izquierda/derecha o 4/6\nAcelerar: arriba, 2, 5 o selecci\u00f3n\nFrenar: abajo u 8\n"
                + "Pausa: tecla derecha",
            "58", "Carrera r\u00e1pida: sales el \u00faltimo contra 5 rivales.\nContrarreloj: corres solo contra el reloj.\n"
                + "Campeonato: 6 circuitos. Una vuelta de clasificaci\u00f3n fija la parrilla y la carrera da puntos.\n"
                + "Bate el mejor tiempo de un circuito en una carrera de 3 vueltas para abrir el siguiente.\n"
                + "Vueltas: 3, 5 o 7 en Opciones.",
            "62", "T\u00fa",
            "68", "Puerto", "69", "Valle de Pinos", "70", "Ca\u00f1\u00f3n Rojo", "71", "Orilla del Lago",
            "72", "Casco Antiguo", "73", "Dunas", "74", "Anillo Nocturno",
        },
        {
            "6", "Spielen", "7", "Optionen", "8", "Hilfe", "9", "Info",
            "10", "Weiter", "11", "Aufgeben", "12", "L\u00e4dt...", "13", "Gesperrt", "15", "Neuer Rekord!",
            "16", "Rennen", "17", "beendet!", "18", "Strecken", "19", "Neue Strecke", "20", "freigeschaltet!",
            "21", "Bonusstrecke", "22", "freigeschaltet!", "23", "Bestzeit", "24", "Startplatz", "25", "Zeit",
            "26", "Wertung", "27", "Pkt.", "28", "Quali beendet", "29", "Meisterschaft", "30", "Gl\u00fcckwunsch!",
            "31", "Endplatz:", "32", "Die Meisterschaft", "33", "ist vorbei.", "34", "Beim n\u00e4chsten Mal!",
            "35", "Du bist Meister!", "36", "Beste Runde", "37", "Zeitfahren",
            "39", "Einzelrennen", "41", "Zeitfahren", "42", "Neue Meisterschaft", "43", "Meisterschaft weiter",
            "44", "Ton", "45", "Vibration", "46", "Runden", "47", "Sprache", "48", "Spiel beenden?",
            "50", "Aus", "51", "An", "52", "Ja", "53", "Nein", "54", "Steuerung", "55", "Spielmodi",
            "56", "%s\nVersion %s\n\n(c) %s\n%S\nSupport:\n%",
            "57", "Lenken: links/rechts oder 4/6\nGas: oben, 2, 5 oder Auswahl\nBremsen: unten oder 8\n"
                + "Pause: rechte Softtaste",
            "58", "Einzelrennen: Du startest als Letzter gegen 5 Gegner.\nZeitfahren: allein gegen die Uhr.\n"
                + "Meisterschaft: 6 Strecken. Eine Runde legt die Startaufstellung fest, dann bringt das Rennen Punkte.\n"
                + "Schlage die Bestzeit einer Strecke in einem Rennen mit 3 Runden, um die n\u00e4chste Strecke zu \u00f6ffnen.\n"
                + "Runden: 3, 5 oder 7 unter Optionen.",
            "62", "Du",
            "68", "Hafenrunde", "69", "Kiefertal", "70", "Roter Canyon", "71", "Seeufer", "72", "Altstadt",
            "73", "Sandd\u00fcnen", "74", "Nachtring",
        },
        {
            "6", "Jouer", "7", "Options", "8", "Aide", "9", "\u00c0 propos",
            "10", "Continuer", "11", "Abandonner", "12", "Chargement...", "13", "Verrouill\u00e9", "15", "Nouveau record !",
            "16", "Course", "17", "termin\u00e9e !", "18", "Circuits", "19", "Nouveau circuit", "20", "d\u00e9bloqu\u00e9 !",
            "21", "Circuit bonus", "22", "d\u00e9bloqu\u00e9 !", "23", "Meilleur temps", "24", "Place de d\u00e9part",
            "25", "Temps", "26", "Classement", "27", "pts", "28", "Qualifs termin\u00e9es", "29", "Championnat",
            "30", "F\u00e9licitations !", "31", "Place finale :", "32", "Le championnat", "33", "est termin\u00e9.",
            "34", "La prochaine fois !", "35", "Vous \u00eates champion !", "36", "Meilleur tour", "37", "Contre-la-montre",
            "39", "Course simple", "41", "Contre-la-montre", "42", "Nouveau championnat", "43", "Reprendre championnat",
            "44", "Son", "45", "Vibreur", "46", "Tours", "47", "Langue", "48", "Quitter le jeu ?",
            "50", "Non", "51", "Oui", "52", "Oui", "53", "Non", "54", "Commandes", "55", "Modes de jeu",
            "56", "%s\nVersion %s\n\n(c) %s\n%S\nAssistance :\n%",
            "57", "Diriger : gauche/droite ou 4/6\nAcc\u00e9l\u00e9rer : haut, 2, 5 ou s\u00e9lection\nFreiner : bas ou 8\n"
                + "Pause : touche droite",
            "58", "Course simple : vous partez dernier contre 5 rivaux.\nContre-la-montre : seul contre le chrono.\n"
                + "Championnat : 6 circuits. Un tour de qualification fixe la grille, puis la course donne des points.\n"
                + "Battez le meilleur temps d'un circuit en course de 3 tours pour ouvrir le suivant.\n"
                + "Tours : 3, 5 ou 7 dans Options.",
            "62", "Vous",
            "68", "Tour du Port", "69", "Vall\u00e9e des Pins", "70", "Canyon Rouge", "71", "Bord du Lac",
            "72", "Vieille Ville", "73", "Dunes", "74", "Anneau de Nuit",
        },
        {
            "6", "Gioca", "7", "Opzioni", "8", "Aiuto", "9", "Info",
            "10", "Continua", "11", "Abbandona", "12", "Caricamento...", "13", "Bloccato", "15", "Nuovo record!",
            "16", "Gara", "17", "finita!", "18", "Circuiti", "19", "Nuovo circuito", "20", "sbloccato!",
            "21", "Circuito bonus", "22", "sbloccato!", "23", "Miglior tempo", "24", "Posizione in griglia",
            "25", "Tempo", "26", "Classifica", "27", "pti", "28", "Qualifiche finite", "29", "Campionato",
            "30", "Complimenti!", "31", "Posizione finale:", "32", "Il campionato", "33", "\u00e8 finito.",
            "34", "Sar\u00e0 per la prossima!", "35", "Sei il campione!", "36", "Giro migliore", "37", "Cronometro",
            "39", "Gara singola", "41", "Cronometro", "42", "Nuovo campionato", "43", "Riprendi campionato",
            "44", "Audio", "45", "Vibrazione", "46", "Giri", "47", "Lingua", "48", "Uscire dal gioco?",
            "50", "No", "51", "S\u00ec", "52", "S\u00ec", "53", "No", "54", "Comandi", "55", "Modalit\u00e0",
            "56", "%s\nVersione %s\n\n(c) %s\n%S\nAssistenza:\n%",
            "57", "Sterzare: sinistra/destra o 4/6\nAccelerare: su, 2, 5 o selezione\nFrenare: gi\u00f9 o 8\n"
                + "Pausa: tasto destro",
            "58", "Gara singola: parti ultimo contro 5 avversari.\nCronometro: da solo contro il tempo.\n"
                + "Campionato: 6 circuiti. Un giro di qualifica decide la griglia, poi la gara d\u00e0 punti.\n"
                + "Batti il miglior tempo di un circuito in una gara di 3 giri per aprire il successivo.\n"
                + "Giri: 3, 5 o 7 in Opzioni.",
            "62", "Tu",
            "68", "Giro del Porto", "69", "Valle dei Pini", "70", "Canyon Rosso", "71", "Riva del Lago",
            "72", "Citt\u00e0 Vecchia", "73", "Dune", "74", "Anello Notturno",
        },
        {
            "6", "Jogar", "7", "Op\u00e7\u00f5es", "8", "Ajuda", "9", "Sobre",
            "10", "Continuar", "11", "Desistir", "12", "A carregar...", "13", "Bloqueada", "15", "Novo recorde!",
            "16", "Corrida", "17", "terminada!", "18", "Pistas", "19", "Nova pista", "20", "desbloqueada!",
            "21", "Pista b\u00f3nus", "22", "desbloqueada!", "23", "Melhor tempo", "24", "Posi\u00e7\u00e3o na grelha",
            "25", "Tempo", "26", "Classifica\u00e7\u00e3o", "27", "pts", "28", "Qualifica\u00e7\u00e3o feita", "29", "Campeonato",
            "30", "Parab\u00e9ns!", "31", "Posi\u00e7\u00e3o final:", "32", "O campeonato", "33", "terminou.",
            "34", "Fica para a pr\u00f3xima!", "35", "\u00c9s o campe\u00e3o!", "36", "Melhor volta", "37", "Contrarrel\u00f3gio",
            "39", "Corrida simples", "41", "Contrarrel\u00f3gio", "42", "Novo campeonato", "43", "Continuar campeonato",
            "44", "Som", "45", "Vibra\u00e7\u00e3o", "46", "Voltas", "47", "Idioma", "48", "Sair do jogo?",
            "50", "N\u00e3o", "51", "Sim", "52", "Sim", "53", "N\u00e3o", "54", "Controlos", "55", "Modos de jogo",
            "56", "%s\nVers\u00e3o %s\n\n(c) %s\n%S\nSuporte:\n%",
            "57", "Virar: esquerda/direita ou 4/6\nAcelerar: cima, 2, 5 ou sele\u00e7\u00e3o\nTravar: baixo ou 8\n"
                + "Pausa: tecla direita",
            "58", "Corrida simples: partes em \u00faltimo contra 5 rivais.\nContrarrel\u00f3gio: sozinho contra o tempo.\n"
                + "Campeonato: 6 pistas. Uma volta de qualifica\u00e7\u00e3o define a grelha e a corrida d\u00e1 pontos.\n"
                + "Bate o melhor tempo de uma pista numa corrida de 3 voltas para abrir a seguinte.\n"
                + "Voltas: 3, 5 ou 7 nas Op\u00e7\u00f5es.",
            "62", "Tu",
            "68", "Volta do Porto", "69", "Vale dos Pinhos", "70", "C\u00e2nion Rubro", "71", "Beira do Lago",
            "72", "Cidade Velha", "73", "Dunas", "74", "Anel Noturno",
        },
    };
}

#!/usr/bin/env python3
"""Builds the menu files that ControlPanel runs: /menu01.bin .. /menu03.bin, the fifteen
/menuNN_<lang>.txb text files, and the font sheet they name (/menufont.png, a blank one-colour
placeholder, and /menufont.bin, its glyph table). Run from the repository root:

    python3 tools/menus.py

Layouts (all little-endian; see ControlPanel.loadMenu, setState, runScript, processInput):
  menu file  header 24 B | state table | template table | element region | font table |
             sheet list | size table | state records | template records | zeros to the size
             loadMenu reads
  state      font, style, left/right soft-key text, background element, soft-key margin,
             cursor flag, variable block, two (empty) counter tables, root node
  node       tag, x, y, w, h; a container adds child count and its elements, a leaf an element
             and an alignment, a template instance a template id, a patch list and (when
             selectable) a key chunk and key list
  text file  8-byte header (byte 2 = 6, bytes 6-7 = text buffer size), u16 offset per text id,
             texts of (part count, parts of u16 length + bytes); '{' 1 n+1 prints scriptVars[n],
             '{' 2 k+1 inserts part k of the runtime row; '\\' breaks a wrapped line.
"""
import os
import re
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
LANGS = ['en', 'fr', 'de', 'it', 'es']
MENU_SIZE = {1: 5609, 2: 1491, 3: 2378}
TXB_SIZE = {1: [9491, 10354, 10076, 9891, 9798], 2: [2418, 2733, 2582, 2694, 2765],
            3: [6251, 6932, 6686, 6560, 6534]}
TEXT_BUF = 256          # bytes 6-7: at least the longest expanded part + 1, and 253 for menu 1
FONT_IMG, FONT_META = '/menufont.png', '/menufont.bin'

# ---------------------------------------------------------------- font and placeholder image

def font_meta():
    """256-byte character map, then 6-byte glyphs (w, h, srcX, srcY, xOff, yOff) in 8x10 cells.
    Codes 32-126 are glyphs 0-94, code 0 a space; the last five glyphs are the accents that
    drawText counts back from the end (acute, grave, circumflex, tilde, diaeresis)."""
    cmap = [255] * 256
    cmap[0] = 0
    for c in range(32, 127):
        cmap[c] = c - 32
    for i, c in enumerate([161, 191, 199, 209, 223]):       # ¡ ¿ Ç Ñ ß
        cmap[c] = 95 + i
    glyphs = b''
    for g in range(105):
        x, y = g % 16 * 8, g // 16 * 10
        if g >= 100:
            glyphs += bytes([4, 2, x, y, 0, 11])              # accent mark above a capital
        elif g == 0:
            glyphs += bytes([5, 0, x, y, 0, 8])               # space: advances, draws nothing
        elif 97 <= g + 32 <= 122:
            glyphs += bytes([6, 6, x, y, 0, 5])               # lower case: x-height
        else:
            glyphs += bytes([6, 9, x, y, 0, 8])
    return bytes(cmap) + glyphs


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

# ---------------------------------------------------------------- elements and templates

def box(fill, line, w=0, h=0):
    return bytes([5, 1, w, h]) + bytes(fill) + bytes(line) + bytes(5)


def text(kind, w, h):
    return bytes([kind, 1, w, h, 8, 0, 0, 0, 0])              # text 8 part 0 until patched


# Element ids, the same in every menu
BG, BTN, HI, LBL, PAR, BTX, VAL, MARK, PIC = range(9)
ELEMENTS = [box((16, 40, 72), (150, 170, 200)), box((40, 80, 130), (110, 150, 200)),
            box((230, 160, 40), (255, 255, 255)), text(7, 220, 12), text(8, 200, 150),
            text(7, 200, 12), text(7, 100, 12), box((60, 200, 80), (255, 255, 255)),
            bytes([3, 1, 0, 0])]                              # PIC: sheet 0, the portrait


def hdr(tag, x, y, w=0, h=0):
    return bytes([tag]) + struct.pack('<4H', x, y, w, h)


def leaf(x, y, w, h, el, align=0):
    return hdr(2, x, y, w, h) + bytes([el, align])


def group(x, y, w, h, el, kids, alt=None):
    tag = 0x80 | (0x40 if alt is not None else 0)
    return hdr(tag, x, y, w, h) + bytes([len(kids), el] + ([alt] if alt is not None else [])) + b''.join(kids)


def templates(para_w, para_h):
    """T_LABEL centred line, T_PARA wrapped text, T_BUTTON, T_ROW label + value, T_SLOT row +
    done mark. A template is a skipped byte, an empty highlight patch list and one node; the
    highlight comes from the container's alternate element."""
    nodes = [leaf(0, 0, 220, 12, LBL, 2), leaf(0, 0, para_w, para_h, PAR, 0),
             group(0, 0, 200, 20, BTN, [leaf(0, 5, 200, 12, BTX, 2)], HI),
             group(0, 0, 200, 20, BTN, [leaf(6, 5, 110, 12, BTX), leaf(100, 5, 94, 12, VAL, 1)], HI),
             group(0, 0, 200, 20, BTN, [leaf(6, 5, 90, 12, BTX), leaf(80, 5, 96, 12, VAL, 1),
                                        leaf(186, 6, 8, 8, MARK)], HI)]
    return [b'\0\0' + n for n in nodes]


T_LABEL, T_PARA, T_BUTTON, T_ROW, T_SLOT = range(5)

# ---------------------------------------------------------------- patches and key lists

USED = []    # (text id, part) and ('state', n) references of the menu being built, checked after


def say(el, tid, part=0):
    USED.append((tid, part))
    return [el, 3, 2, tid, part]         # bytes 4-5 of a text element: text id, part


def text_is(el, tid):
    USED.append((tid, 0))
    return [el, 3, 1, tid]


def part_of(el, var):
    return [el, 4, 0x81, var]            # part from scriptVars[var]


def text_of(el, var):
    return [el, 3, 0x81, var]            # text id from scriptVars[var]


def shown_if(el, var):
    return [el, 0, 0x81, var]            # visibility byte from scriptVars[var]


LEFT, RIGHT, BACK, OK = 1, 2, 32, 64     # key bits (fire arrives as 64, in menu 1 states 15/16 as 2)


def op(key, kind, cond=False):
    return (0x80 if cond else 0) | (key.bit_length() - 1) << 4 | kind


def go(key, state):
    USED.append(('state', state))
    return [op(key, 1), state]


def go_if(key, var, yes, no):            # to yes when scriptVars[var] != 0, else to no
    USED.extend([('state', yes), ('state', no)])
    return [op(key, 1, True), yes, var, no]


def inc(key, var):
    return [op(key, 4), var]


def dec(key, var):
    return [op(key, 5), var]


def call(key, arg):                      # store linked variables, then handleCommand(menu, arg)
    return [op(key, 6), arg]


def setgv(key, gv, value):
    return [op(key, 7), value, gv]


def use(x, y, tid, patches=(), item=None):
    """Template instance; item = (chunk, keys) makes it selectable."""
    b = hdr(0x83 if item else 3, x, y) + bytes([tid, len(patches)]) + b''.join(bytes(p) for p in patches)
    if item:
        keys = bytes(sum(item[1], []))
        b += struct.pack('<I', item[0]) + bytes([len(keys)]) + keys
    return b

# ---------------------------------------------------------------- screens

class Screen:
    """One state: a title, fixed nodes, then selectable items in cursor order (up and down step
    through them; the ends do not wrap)."""

    def __init__(self, left=255, right=255, vars=(), title=None, dialog=False):
        self.left, self.right, self.vars, self.dialog = left, right, list(vars), dialog
        USED.extend([(left, 0), (right, 0)])
        self.nodes, self.items = [], []
        if title:
            self.label(6 if dialog else 10, [say(LBL, *title)])

    def label(self, y, patches):
        self.nodes.append(use(0 if self.dialog else 10, y, T_LABEL, patches))
        return self

    def para(self, y, patches):
        self.nodes.append(use(10, y, T_PARA, patches))
        return self

    def node(self, b):
        self.nodes.append(b)
        return self

    def item(self, y, tid, patches, keys=(), cmd=255, steps=None):
        self.items.append((y, tid, patches, list(keys), cmd, steps))
        return self

    def button(self, y, tid, part, keys=(), cmd=255, steps=None):
        return self.item(y, T_BUTTON, [say(BTX, tid, part)], keys, cmd, steps)

    def record(self):
        n = len(self.items)
        kids = list(self.nodes)
        for i, (y, tid, patches, keys, cmd, steps) in enumerate(self.items):
            up, down = steps or ((-1 if i > 0 else 0), (1 if i < n - 1 else 0))
            chunk = (up & 63) | (down & 63) << 6 | cmd << 24
            kids.append(use(10 if self.dialog else 20, y, tid, patches, (chunk, keys)))
        root = group(10, 60, 220, 200, BG, kids) if self.dialog else group(0, 0, 240, 320, BG, kids)
        v = b''.join(bytes([i, f]) + struct.pack('<i', val) for i, f, val in self.vars)
        return bytes([0, 0, self.left, self.right, 255, 0x22, 1 if n else 0, len(v)]) + v + b'\0\0' + root

# ---------------------------------------------------------------- menu file

def menu_file(menu, screens, default, para):
    tpl = templates(*para)
    nst, ntp, nel = len(screens), len(tpl), len(ELEMENTS)
    region = 2 * nel
    elem_offs = []
    for e in ELEMENTS:
        elem_offs.append(region)
        region += len(e)
    sheets = [(FONT_IMG, '', ''), (FONT_IMG, '', FONT_META)]   # sheet 0: portrait stand-in
    sheet_list = bytes([len(sheets)]) + b''.join(
        b''.join(p.encode() + b'\0' for p in s) for s in sheets)
    pos = {'states': 24}
    pos['templates'] = pos['states'] + 1 + 2 * nst
    pos['elements'] = pos['templates'] + 2 * ntp
    pos['fonts'] = pos['elements'] + region
    pos['sheets'] = pos['fonts'] + 12
    pos['sizes'] = pos['sheets'] + len(sheet_list)
    at = pos['sizes'] + 12 * len(sheets)
    records = [s.record() for s in screens]
    rec_offs, tpl_offs = [], []
    for r in records:
        rec_offs.append(at)
        at += len(r)
    for t in tpl:
        tpl_offs.append(at)
        at += len(t)
    assert at <= MENU_SIZE[menu], (menu, at)
    head = bytearray(24)
    struct.pack_into('<5H', head, 2, pos['states'], pos['templates'], pos['elements'], pos['fonts'], 0)
    struct.pack_into('<H', head, 12, pos['sheets'])
    head[16] = default
    struct.pack_into('<H', head, 20, pos['sizes'])
    font = bytes([1, 12, 8, 1, 0, 0])                          # sheet 1, height, baseline, spacing
    data = (bytes(head) + bytes([nst]) + struct.pack('<%dH' % nst, *rec_offs)
            + struct.pack('<%dH' % ntp, *tpl_offs) + struct.pack('<%dH' % nel, *elem_offs)
            + b''.join(ELEMENTS) + font * 2 + sheet_list + bytes(12) + struct.pack('<8xH2x', len(font_meta()))
            + b''.join(records) + b''.join(tpl))
    print('menu%02d.bin: %d of %d bytes, %d states' % (menu, len(data), MENU_SIZE[menu], nst))
    return data + bytes(MENU_SIZE[menu] - len(data))

# ---------------------------------------------------------------- text files

def per_lang(s, n):
    assert s.count('|') in (0, 4), s
    return s.split('|')[n] if '|' in s else s


def encode(s):
    out = bytearray()
    for tok in re.split(r'(\{r?\d+\})', s):
        m = re.fullmatch(r'\{(r?)(\d+)\}', tok)
        out += bytes([0x7B, 2 if m.group(1) else 1, int(m.group(2)) + 1]) if m else tok.encode('latin-1')
    return bytes(out)


def txb(menu, texts, lang, wrapped):
    n = max(texts) + 1
    empty = b'\0'
    body, offs = bytearray(), []
    base = 8 + 2 * n
    for tid in range(n):
        parts = texts.get(tid)
        if parts is None:
            offs.append(-1)
            continue
        offs.append(base + len(body))
        body.append(len(parts))
        for p in parts:
            b = encode(per_lang(p, lang))
            shown = len(b) + 9 * b.count(0x7B)             # a number prints up to 11 chars
            assert shown < TEXT_BUF, (menu, tid, p)
            assert tid in wrapped or shown <= 30, ('line too long', menu, tid, per_lang(p, lang))
            body += struct.pack('<H', len(b)) + b
    spare = base + len(body)
    body += empty
    offs = [o if o >= 0 else spare for o in offs]
    data = struct.pack('<HBBHH', n, 6, 0, 0, TEXT_BUF) + struct.pack('<%dH' % n, *offs) + bytes(body)
    size = TXB_SIZE[menu][lang]
    assert len(data) <= size, (menu, lang, len(data), size)
    return data + bytes(size - len(data))


def numbered(word, count, first=1):
    return ['|'.join(w + ' %d' % (i + first) for w in word.split('|')) for i in range(count)]

# ================================================================ menu 2: start-up

M2_TEXTS = {
    0: ['3D Pool'],
    1: [''],
    2: ['Select|Choisir|Wählen|Scegli|Elegir'],
    3: ['Language|Langue|Sprache|Lingua|Idioma'],
    4: ['English', 'Français', 'Deutsch', 'Italiano', 'Español'],
    5: ['Sound|Son|Ton|Audio|Sonido'],
    6: ['Off|Non|Aus|No|No', 'On|Oui|An|Sì|Sí'],
    7: ['Connecting...|Connexion...|Verbinde...|Connessione...|Conectando...'],
    8: ['Signed in.|Connecté.|Angemeldet.|Accesso eseguito.|Sesión iniciada.',
        'Name not accepted.|Nom refusé.|Name abgelehnt.|Nome non accettato.|Nombre rechazado.',
        'Account locked.|Compte bloqué.|Konto gesperrt.|Account bloccato.|Cuenta bloqueada.',
        'Service closed.|Service fermé.|Dienst geschlossen.|Servizio chiuso.|Servicio cerrado.',
        'No answer. Try again?|Pas de réponse. Réessayer ?|Keine Antwort. Nochmal?'
        '|Nessuna risposta. Riprovare?|Sin respuesta. ¿Reintentar?',
        'Connection error.|Erreur de connexion.|Verbindungsfehler.|Errore di connessione.'
        '|Error de conexión.'],
    9: ['Press fire to skip|Feu pour passer|Feuer zum Überspringen|Fuoco per saltare'
        '|Fuego para saltar'],
    10: ['No network. Playing offline.|Pas de réseau. Jeu hors ligne.|Kein Netz. Offline-Modus.'
         '|Nessuna rete. Gioco offline.|Sin red. Juego sin conexión.'],
    11: ['Welcome back|Bon retour|Willkommen zurück|Bentornato|Bienvenido'],
    12: ['Continue|Continuer|Weiter|Continua|Continuar',
         'Play offline|Jouer hors ligne|Offline spielen|Gioca offline|Jugar sin red',
         'Retry|Réessayer|Nochmal|Riprova|Reintentar',
         'Play online|Jouer en ligne|Online spielen|Gioca online|Jugar en línea',
         'Cancel|Annuler|Abbrechen|Annulla|Cancelar'],
    13: ['Online features are not available.|Le jeu en ligne est indisponible.'
         '|Online-Funktionen nicht verfügbar.|Funzioni online non disponibili.'
         '|Funciones en línea no disponibles.'],
    14: ['Skip|Passer|Weiter|Salta|Saltar'],
}
M2_WRAPPED = {8, 10, 13}


def menu2():
    S = lambda right=1, **k: Screen(left=2, right=right, **k)
    s = [None] * 9
    # 0: language; command 8 adopts gameVars[0] and reloads the texts
    s[0] = S(title=(3, 0))
    for i in range(5):
        s[0].button(40 + 24 * i, 4, i, [setgv(OK, 0, i), go(OK, 1)], cmd=8)
    # 1 and 2: sound; command 7 leaves on the choice or after 11 s. A goto must not share a key
    # with command 7 in state 1 (it unloads the menu), so the way back is an item of its own:
    # drawn on top but numbered last, so that Off and On stay items 0 and 1 (the cursor starts
    # on the saved setting) and the down key never moves off On.
    s[1] = (S(title=(5, 0))
            .button(64, 6, 0, [setgv(OK, 1, 0)], cmd=7, steps=(2, 1))
            .button(88, 6, 1, [setgv(OK, 1, 1)], cmd=7, steps=(-1, 0))
            .button(40, 3, 0, [go(OK, 0), go(BACK, 0)], steps=(0, -2)))
    # 2 is the first screen when the descriptor names a community (0 otherwise): no way back
    s[2] = S(title=(5, 0))
    for i in range(2):
        s[2].button(40 + 24 * i, 6, i, [setgv(OK, 1, i), go(OK, 5)], cmd=7)
    leave = call(BACK, 0)                                   # handleCommand(2, 0): on to the splash
    # 3: welcome back NAME (row 0, built by setupVars)
    s[3] = S(right=14).label(40, [say(LBL, 255, 0)]).button(80, 12, 0, [call(OK, 0), leave])
    # 4: signing in refused or unavailable
    s[4] = (S(right=14).para(36, [say(PAR, 13)])
            .button(200, 12, 2, [go(OK, 5), leave], cmd=5)
            .button(224, 12, 1, [call(OK, 0), leave], cmd=3)
            .button(248, 12, 3, [call(OK, 0), leave], cmd=4))
    # 5: waiting (30 s time-out to 7)
    s[5] = S(right=14).label(40, [say(LBL, 7)]).button(80, 12, 4, [call(OK, 0), leave])
    # 6, 7: status and error messages, part from scriptVars[0]
    s[6] = S(right=14).para(36, [say(PAR, 8), part_of(PAR, 0)]).button(200, 12, 0, [call(OK, 0), leave])
    s[7] = (S(right=14).para(36, [say(PAR, 8), part_of(PAR, 0)])
            .button(200, 12, 2, [go(OK, 5), leave], cmd=9)
            .button(224, 12, 1, [call(OK, 0), leave], cmd=3))
    # 8: no network
    s[8] = S(right=14).para(36, [say(PAR, 10)]).button(200, 12, 0, [call(OK, 0), leave])
    return s

# ================================================================ menu 1: main menu

STORY = [
    'You start at a small club. Win matches to make a name.|Vous débutez dans un petit club. Gagnez pour vous faire un nom.'
    '|Du beginnst in einem kleinen Club. Gewinne, um bekannt zu werden.'
    '|Inizi in un piccolo club. Vinci per farti un nome.|Empiezas en un club pequeño. Gana para hacerte un nombre.',
    'A local player wants a game. Show what you can do.|Un joueur du coin vous défie. Montrez ce que vous valez.'
    '|Ein Spieler aus der Gegend fordert dich. Zeig, was du kannst.'
    '|Un giocatore locale ti sfida. Mostra cosa sai fare.|Un jugador local te reta. Demuestra lo que vales.',
    'The coach wants to see your trick shots.|L\'entraîneur veut voir vos coups spéciaux.'
    '|Der Trainer will deine Trickstöße sehen.|L\'allenatore vuole vedere i tuoi colpi.'
    '|El entrenador quiere ver tus tiros especiales.',
    'The club final is next. Beat the champion.|Place à la finale du club. Battez le champion.'
    '|Jetzt kommt das Clubfinale. Schlage den Meister.|Ora la finale del club. Batti il campione.'
    '|Llega la final del club. Vence al campeón.',
    'A new city and stronger players.|Une nouvelle ville et des joueurs plus forts.'
    '|Eine neue Stadt und stärkere Gegner.|Una nuova città e giocatori più forti.'
    '|Una ciudad nueva y rivales más fuertes.',
    'The players here are fast. Stay calm.|Ici, on joue vite. Restez calme.|Hier wird schnell gespielt. Bleib ruhig.'
    '|Qui si gioca veloce. Stai calmo.|Aquí se juega rápido. Mantén la calma.',
    'The city final is waiting.|La finale de la ville vous attend.|Das Stadtfinale wartet.'
    '|La finale cittadina ti aspetta.|La final de la ciudad te espera.',
    'The world tour begins. Every match counts.|Le tour mondial commence. Chaque match compte.'
    '|Die Welttour beginnt. Jedes Spiel zählt.|Inizia il tour mondiale. Ogni partita conta.'
    '|Empieza la gira mundial. Cada partida cuenta.',
    'The crowd knows your name now.|Le public connaît votre nom.|Das Publikum kennt deinen Namen.'
    '|Il pubblico conosce il tuo nome.|El público ya conoce tu nombre.',
    'One match left: the world final.|Un dernier match : la finale mondiale.|Ein Spiel fehlt: das Weltfinale.'
    '|Manca una partita: la finale mondiale.|Queda una partida: la final mundial.',
    'You are the world champion!|Vous êtes champion du monde !|Du bist Weltmeister!|Sei campione del mondo!'
    '|¡Eres campeón del mundo!',
    'Career complete. Well played!|Carrière terminée. Bien joué !|Karriere geschafft. Gut gespielt!'
    '|Carriera completata. Ben giocato!|Carrera completada. ¡Bien jugado!',
    'You won! Prize money: {210}|Gagné ! Gains : {210}|Gewonnen! Preisgeld: {210}|Hai vinto! Premio: {210}'
    '|¡Has ganado! Premio: {210}',
    'You lost. Prize money: {210}|Perdu. Gains : {210}|Verloren. Preisgeld: {210}|Hai perso. Premio: {210}'
    '|Has perdido. Premio: {210}',
]

M1_TEXTS = {
    0: ['3D Pool'],
    1: ['Back|Retour|Zurück|Indietro|Atrás'],
    2: ['OK'],
    3: ['Career|Carrière|Karriere|Carriera|Carrera', 'Quick match|Partie rapide|Schnelles Spiel|Partita veloce|Partida rápida',
        'Practice|Entraînement|Training|Allenamento|Práctica', 'Trick shots|Coups spéciaux|Trickstöße|Colpi speciali|Tiros especiales',
        'Online|En ligne|Online|Online|En línea', 'More games|Plus de jeux|Mehr Spiele|Altri giochi|Más juegos',
        'Options|Options|Optionen|Opzioni|Opciones', 'Help|Aide|Hilfe|Aiuto|Ayuda', 'About|À propos|Info|Info|Acerca de',
        'Exit|Quitter|Beenden|Esci|Salir'],
    4: ['3D Pool', 'Language|Langue|Sprache|Lingua|Idioma', 'Initials|Initiales|Initialen|Iniziali|Iniciales',
        'Shop|Boutique|Shop|Negozio|Tienda', 'High scores|Meilleurs scores|Bestenliste|Classifica|Récords',
        'Please wait|Patientez|Bitte warten|Attendere|Espere', 'Message|Message|Nachricht|Messaggio|Mensaje',
        'Result|Résultat|Ergebnis|Risultato|Resultado', 'Story|Histoire|Geschichte|Storia|Historia'],
    5: ['Sound|Son|Ton|Audio|Sonido', 'Aim guide|Guide de visée|Zielhilfe|Guida mira|Guía de tiro',
        'Effects|Effets|Effekte|Effetti|Efectos', 'Language|Langue|Sprache|Lingua|Idioma'],
    6: ['Off|Non|Aus|No|No', 'On|Oui|An|Sì|Sí'],
    7: ['Select|Choisir|Wählen|Scegli|Elegir'],
    8: [''],
    9: ['English', 'Français', 'Deutsch', 'Italiano', 'Español'],
    10: ['Continue|Continuer|Weiter|Continua|Continuar', 'New career|Nouvelle carrière|Neue Karriere|Nuova carriera|Nueva carrera',
         'Yes|Oui|Ja|Sì|Sí', 'No|Non|Nein|No|No', 'Start|Jouer|Start|Gioca|Jugar', 'Clear|Effacer|Löschen|Cancella|Borrar',
         'OK', 'Next page|Page suivante|Nächste Seite|Pagina seguente|Página siguiente', 'Visit|Visiter|Besuchen|Visita|Visitar',
         'Info', 'Send|Envoyer|Senden|Invia|Enviar', 'Cancel|Annuler|Abbrechen|Annulla|Cancelar'],
    11: ['Opponent|Adversaire|Gegner|Avversario|Rival', 'Game|Jeu|Spiel|Gioco|Juego', 'Table|Table|Tisch|Tavolo|Mesa'],
    12: ['Computer|Ordinateur|Computer|Computer|CPU', 'Friend|Ami|Freund|Amico|Amigo'],
    13: ['UK 8-ball|Blackball|UK 8-Ball|8 inglese|Bola 8 UK', 'US 8-ball|8 américain|US 8-Ball|8 americano|Bola 8 US',
         '9-ball|9 billes|9-Ball|Palla 9|Bola 9'],
    14: ['Standard|Standard|Standard|Standard|Estándar', 'L-shaped|En L|L-Form|A L|En L', 'Zigzag|Zigzag|Zickzack|Zigzag|Zigzag',
         'Hexagon|Hexagone|Sechseck|Esagono|Hexágono'],
    15: numbered('Stage|Étape|Stufe|Tappa|Etapa', 11),
    16: ['Locked|Fermé|Gesperrt|Chiuso|Cerrado'] * 2 + [''] + ['Locked|Fermé|Gesperrt|Chiuso|Cerrado']
        + ['Trick shot|Coup spécial|Trickstoß|Colpo|Tiro especial', 'Match|Match|Match|Partita|Partida', '',
           'Final|Finale|Finale|Finale|Final'],
    17: ['Make the trick shot.|Réussissez le coup.|Schaffe den Trickstoß.|Riesci nel colpo.|Haz el tiro.',
         'Win the match.|Gagnez le match.|Gewinne das Spiel.|Vinci la partita.|Gana la partida.',
         'Beat the champion.|Battez le champion.|Schlage den Meister.|Batti il campione.|Vence al campeón.',
         'Not open yet.|Pas encore ouvert.|Noch gesperrt.|Non ancora aperto.|Aún cerrado.'],
    18: numbered('Shot|Coup|Stoß|Colpo|Tiro', 15),
    19: ['Left and right aim. Fire shoots. The left soft key opens the game menu; * turns the aim guide on or off.'
         '|Gauche et droite pour viser, feu pour tirer. La touche gauche ouvre le menu ; * active le guide de visée.'
         '|Links und rechts zielen, Feuer stößt. Die linke Taste öffnet das Menü; * schaltet die Zielhilfe.'
         '|Sinistra e destra per mirare, fuoco per tirare. Il tasto sinistro apre il menu; * attiva la guida.'
         '|Izquierda y derecha apuntan, fuego tira. La tecla izquierda abre el menú; * activa la guía.',
         'Pot your group of balls, then the black (the 9 in 9-ball). After a foul the other player has ball in hand.'
         '|Empochez votre groupe, puis la noire (la 9 au jeu de 9). Après une faute, l\'adversaire a la bille en main.'
         '|Versenke deine Kugeln, dann die Schwarze (beim 9-Ball die 9). Nach einem Foul hat der Gegner Ball in der Hand.'
         '|Imbuca il tuo gruppo, poi la nera (la 9 nella palla 9). Dopo un fallo l\'avversario ha palla in mano.'
         '|Mete tu grupo y luego la negra (la 9 en bola 9). Tras una falta el rival tiene bola en mano.',
         'Career: play matches and trick shots stage by stage. Each win opens the next stage.'
         '|Carrière : matchs et coups spéciaux, étape par étape. Chaque victoire ouvre l\'étape suivante.'
         '|Karriere: Spiele und Trickstöße Stufe für Stufe. Jeder Sieg öffnet die nächste Stufe.'
         '|Carriera: partite e colpi speciali, tappa dopo tappa. Ogni vittoria apre la tappa seguente.'
         '|Carrera: partidas y tiros especiales, etapa a etapa. Cada victoria abre la siguiente.'],
    20: ['3D Pool\\Version {200}.{201}.{202}'],
    21: [''] * 4 + ['No answer from the server.|Pas de réponse du serveur.|Keine Antwort vom Server.'
                    '|Nessuna risposta dal server.|El servidor no responde.', '',
                    'Your score was saved.|Score enregistré.|Punktzahl gespeichert.|Punteggio salvato.|Puntuación guardada.',
                    'Online service of your operator.|Service en ligne de votre opérateur.|Online-Dienst deines Anbieters.'
                    '|Servizio online del tuo operatore.|Servicio en línea de tu operador.',
                    'This is a trial version.|Ceci est une version d\'essai.|Dies ist eine Testversion.'
                    '|Questa è una versione di prova.|Esta es una versión de prueba.'],
    22: ['', '', 'Thank you! {r0} is yours.|Merci ! {r0} est à vous.|Danke! {r0} gehört dir.|Grazie! {r0} è tuo.'
                 '|¡Gracias! {r0} es tuyo.'],
    23: ['Extras for the game are sold here.|Des bonus pour le jeu sont vendus ici.|Hier gibt es Extras für das Spiel.'
         '|Qui si vendono extra per il gioco.|Aquí se venden extras del juego.'],
    24: ['{%d}' % (200 + k) for k in range(10)],
    25: ['Online features are not available.|Le jeu en ligne est indisponible.|Online-Funktionen nicht verfügbar.'
         '|Funzioni online non disponibili.|Funciones en línea no disponibles.',
         'Erase the saved career?|Effacer la carrière ?|Karriere löschen?|Cancellare la carriera?|¿Borrar la carrera?',
         'Quit the game?|Quitter le jeu ?|Spiel beenden?|Uscire dal gioco?|¿Salir del juego?',
         'Send your score?|Envoyer votre score ?|Punktzahl senden?|Inviare il punteggio?|¿Enviar tu puntuación?',
         'Open the games page?|Ouvrir la page des jeux ?|Spieleseite öffnen?|Aprire la pagina giochi?'
         '|¿Abrir la página de juegos?',
         'Career complete!|Carrière terminée !|Karriere geschafft!|Carriera completata!|¡Carrera completada!',
         'Please wait...|Patientez...|Bitte warten...|Attendere...|Espere...',
         'Type your initials:|Tapez vos initiales :|Initialen eingeben:|Scrivi le iniziali:|Escribe tus iniciales:',
         'Done.|Terminé.|Fertig.|Fatto.|Hecho.',
         'Left/right to choose|Gauche/droite : choisir|Links/rechts: wählen|Sinistra/destra: scegli|Izq./der.: elegir'],
    27: ['Next|Suite|Weiter|Avanti|Siguiente'],
    28: ['Skip|Passer|Überspringen|Salta|Saltar'],
    29: ['Exit|Quitter|Beenden|Esci|Salir'],
    39: ['Play|Jouer|Spielen|Gioca|Jugar'],
    48: STORY,
    49: STORY,
    56: [''] * 10 + ['A new chapter of your career begins.|Un nouveau chapitre de votre carrière commence.'
                     '|Ein neues Kapitel deiner Karriere beginnt.|Inizia un nuovo capitolo della tua carriera.'
                     '|Empieza un nuevo capítulo de tu carrera.'],   # menu 1 state 12 after a game
    85: numbered('Item|Article|Artikel|Articolo|Artículo', 5)[::-1] + [''],   # part 5 - p names product p
}
M1_WRAPPED = {17, 19, 20, 21, 22, 23, 25, 48, 49, 56}
SLOT_ORDER = [0, 3, 5, 8, 1, 6, 9, 2, 4, 7, 10]          # command 49: cursor -> slot


def row(scr, y, tid, part, vtid, var, keys, cmd=255):
    return scr.item(y, T_ROW, [say(BTX, tid, part), text_is(VAL, vtid), part_of(VAL, var)], keys, cmd)


def menu1():
    S = lambda left=7, right=1, **k: Screen(left=left, right=right, **k)
    s = [None] * 32

    def message(tid, part, back, var=None, title=(4, 6)):
        p = [say(PAR, tid, part)] + ([part_of(PAR, var)] if var is not None else [])
        return S(left=2, title=title).para(36, p).button(200, 2, 0, [go(OK, back), go(BACK, back)])

    # 0, 1, 3, 4: the main menu with and without Online (gameVars[6] linked to var 1 sends it to the
    # online screen 10 or to the message 23) and More games; career goes on (9) or starts (11).
    main = [go_if(OK, 0, 9, 11), go(OK, 15), go(OK, 16), go(OK, 17), go_if(OK, 1, 10, 23), go(OK, 21),
            go(OK, 6), go(OK, 20), go(OK, 19), go(OK, 18)]
    for st, drop in ((0, ()), (1, (5,)), (3, (4,)), (4, (4, 5))):
        s[st] = S(right=29, title=(4, 0), vars=[(0, 0x40, 0), (1, 0x40, 6)])
        for part in [p for p in range(10) if p not in drop]:
            s[st].button(34 + 24 * len(s[st].items), 3, part, [main[part], go(BACK, 18)])
    s[2] = (S(title=(3, 0)).label(40, [say(LBL, 25, 1)])
            .button(80, 10, 2, [go(OK, 11), go(BACK, 9)]).button(104, 10, 3, [go(OK, 9), go(BACK, 9)]))
    for st in (5, 8, 26):
        s[st] = message(25, 8, 0)
    # 6: options; leaving 6 or 7 packs the values into optionFlags and saves (leaveState)
    s[6] = S(title=(3, 6), vars=[(0, 0x82, 0), (1, 0x82, 0), (2, 0x85, 0), (3, 0x82, 0)])
    for y, part, var, cmd in ((40, 0, 0, 40), (64, 1, 3, 255), (88, 2, 1, 255)):
        row(s[6], y, 5, part, 6, var, [inc(RIGHT, var), inc(OK, var), dec(LEFT, var), go(BACK, 0)], cmd)
    s[6].button(112, 5, 3, [go(OK, 7), go(BACK, 0)])
    s[7] = S(title=(4, 1), vars=[(2, 0x85, 0)])
    row(s[7], 40, 5, 3, 9, 2, [inc(RIGHT, 2), dec(LEFT, 2), go(OK, 6), go(BACK, 6)])
    s[9] = (S(title=(3, 0)).button(40, 10, 0, [go(OK, 14), go(BACK, 0)])
            .button(64, 10, 1, [go(OK, 2), go(BACK, 0)]))
    s[10] = (S(title=(3, 4)).button(40, 4, 4, [go(BACK, 0)], cmd=41)
             .button(64, 4, 3, [go(OK, 24), go(BACK, 0)]))
    # 11: initials by multi-tap (command 10 shows them in row 0, 11 clears, 12 starts the career)
    s[11] = (S(title=(4, 2)).label(36, [say(LBL, 25, 7)])
             .item(60, T_BUTTON, [say(BTX, 255, 0)], [go(BACK, 0)], cmd=10)
             .button(84, 10, 5, [go(BACK, 0)], cmd=11).button(108, 10, 6, [go(BACK, 0)], cmd=12))
    # 12: story page (text 48/49/56 by var 206, part by var 209); command 50 turns the page
    s[12] = (S(left=27, right=28, title=(4, 8)).para(36, [text_of(PAR, 206), part_of(PAR, 209)])
             .button(200, 27, 0, [], cmd=50))
    s[13] = (S(title=(4, 7), vars=[(6, 0x40, 6)]).para(36, [text_of(PAR, 206), part_of(PAR, 209)])
             .label(186, [say(LBL, 25, 5), shown_if(LBL, 5)])
             .button(220, 10, 0, [go_if(OK, 6, 22, 14), go(BACK, 14)]))
    # 14: the eleven career slots; command 49 names the highlighted one, handleCommand 1 plays it
    s[14] = S(left=39, title=(3, 0))
    for i, t in enumerate(SLOT_ORDER):
        s[14].item(28 + 22 * i, T_SLOT, [say(BTX, 15, t), text_is(VAL, 16), part_of(VAL, 10 + t), shown_if(MARK, 21 + t)],
                   [setgv(OK, 204, t), call(OK, 1), go(BACK, 0)], cmd=49)
    s[14].label(276, [say(LBL, 17), part_of(LBL, 208)])
    # 15, 16: quick match and practice; fire arrives here as key 2 (right)
    s[15] = S(title=(3, 1), vars=[(0, 0xC2, 200), (1, 0xC3, 201), (2, 0xC4, 202)])
    s[16] = S(title=(3, 2), vars=[(1, 0xC3, 201), (2, 0xC4, 202)])
    for st, rows, start in ((15, (0, 1, 2), 3), (16, (1, 2), 4)):
        for i, var in enumerate(rows):
            row(s[st], 40 + 24 * i, 11, var, 12 + var, var, [inc(RIGHT, var), dec(LEFT, var), go(BACK, 0)])
        s[st].button(48 + 24 * len(rows), 10, 4, [call(RIGHT, start), call(OK, start), go(BACK, 0)])
    s[17] = (S(title=(3, 3), vars=[(0, 0xCF, 203)]).label(40, [say(LBL, 25, 9)])
             .item(64, T_BUTTON, [say(BTX, 18), part_of(BTX, 0)], [inc(RIGHT, 0), dec(LEFT, 0), call(OK, 2), go(BACK, 0)]))
    s[18] = (S(title=(3, 9)).label(40, [say(LBL, 25, 2)])
             .button(80, 10, 2, [call(OK, 5), go(BACK, 0)]).button(104, 10, 3, [go(OK, 0), go(BACK, 0)]))
    s[19] = message(20, 0, 0, title=(3, 8))
    s[20] = (S(title=(3, 7), vars=[(0, 0x83, 0)]).para(36, [say(PAR, 19), part_of(PAR, 0)])
             .button(200, 10, 7, [inc(OK, 0), inc(RIGHT, 0), dec(LEFT, 0), go(BACK, 0)], cmd=14))
    s[21] = S(title=(3, 5)).para(36, [say(PAR, 25, 4)]).button(200, 10, 8, [go(BACK, 0)], cmd=48)
    # 22: command 47 sends the score on the left key and skips to 14 on the right key
    s[22] = S(left=7, right=28, title=(4, 7)).para(36, [say(PAR, 25, 3)]).button(200, 10, 10, [], cmd=47)
    s[23] = message(25, 0, 0)
    # 24: shop; product p is text 85 part 5 - p, as state 25 names it
    s[24] = S(title=(4, 3))
    for p in range(1, 6):
        s[24].button(10 + 24 * p, 85, 5 - p, [setgv(OK, 100, p), go(BACK, 10)], cmd=43)
    s[24].button(178, 10, 9, [go(OK, 30), go(BACK, 10)])
    s[25] = message(22, 0, 24, var=0)
    s[27] = message(255, 0, 0)
    s[28] = S(title=(4, 5)).label(40, [say(LBL, 25, 6)]).button(80, 10, 11, [go(OK, 0), go(BACK, 0)])
    s[29] = message(21, 0, 0, var=0)
    s[30] = message(23, 0, 24)
    s[31] = S(title=(4, 4))
    for k in range(10):
        s[31].node(use(20, 30 + 22 * k, T_ROW, [say(BTX, 255, k), say(VAL, 24, k)]))
    s[31].button(262, 2, 0, [go(OK, 10), go(BACK, 10)])
    return s

# ================================================================ menu 3: in-game dialogs

def parts(count, given):
    return [given.get(i, '') for i in range(count)]


def each(a, b):
    return '|'.join(x + y for x, y in zip(a.split('|'), b.split('|')))


PLAYER = ['Player %d:|Joueur %d :|Spieler %d:|Giocatore %d:|Jugador %d:'.replace('%d', str(n)) for n in (1, 2)]
BREAK = (' illegal break. Fire: play on, right key: re-rack.| casse irrégulière. Feu : jouer, touche droite : replacer.'
         '| Foul beim Anstoß. Feuer: weiter, rechte Taste: neu aufbauen.| spaccata irregolare. Fuoco: gioca, tasto destro: ricomponi.'
         '| saque ilegal. Fuego: seguir, tecla derecha: recolocar.')
PUSH = (' push out? Fire: yes, right key: no.| push out ? Feu : oui, touche droite : non.| Push-out? Feuer: ja, rechte Taste: nein.'
        '| push out? Fuoco: sì, tasto destro: no.| ¿push out? Fuego: sí, tecla derecha: no.')
M3_LINES = {   # text 1: messages at the parts setAction puts in gameVars[105..108, 117, 118]
    0: 'Foul!|Faute !|Foul!|Fallo!|¡Falta!',
    1: 'Player 1 wins!|Le joueur 1 gagne !|Spieler 1 gewinnt!|Vince il giocatore 1!|¡Gana el jugador 1!',
    2: 'Player 2 wins!|Le joueur 2 gagne !|Spieler 2 gewinnt!|Vince il giocatore 2!|¡Gana el jugador 2!',
    3: 'Player 1 to play|Au joueur 1|Spieler 1 ist dran|Tocca al giocatore 1|Turno del jugador 1',
    4: 'Player 2 to play|Au joueur 2|Spieler 2 ist dran|Tocca al giocatore 2|Turno del jugador 2',
    5: 'Fire to go on|Feu pour continuer|Feuer für weiter|Fuoco per continuare|Fuego para seguir',
    7: 'Ball in hand|Bille en main|Ball in der Hand|Palla in mano|Bola en mano',
    9: 'Solids|Pleines|Volle|Piene|Lisas', 10: 'Stripes|Rayées|Halbe|Rigate|Rayadas',
    11: each(PLAYER[0], BREAK), 12: each(PLAYER[1], BREAK), 16: each(PLAYER[0], PUSH), 17: each(PLAYER[1], PUSH),
    21: 'Your turn|À vous|Du bist dran|Tocca a te|Te toca',
    22: 'Here is a good shot.|Voici un bon coup.|Hier ein guter Stoß.|Ecco un buon tiro.|Este es un buen tiro.',
    23: 'Reds|Rouges|Rote|Rosse|Rojas', 24: 'Yellows|Jaunes|Gelbe|Gialle|Amarillas',
    # 26-33 and 56: game menu entries 0-7 and 30 (PoolCanvas.buildMenu, updateState case 16)
    26: 'Continue|Continuer|Weiter|Continua|Continuar', 27: 'Statistics|Statistiques|Statistik|Statistiche|Estadísticas',
    28: 'Show hint|Conseil|Tipp|Suggerimento|Pista', 29: 'Show solution|Solution|Lösung zeigen|Soluzione|Solución',
    30: 'Replay|Revoir|Wiederholung|Replay|Repetición', 31: 'Quit game|Quitter|Spiel beenden|Esci|Salir',
    32: 'Try again|Réessayer|Nochmal|Riprova|Reintentar', 33: 'Main menu|Menu principal|Hauptmenü|Menu principale|Menú principal',
    41: 'Trick shot missed|Coup raté|Trickstoß verfehlt|Colpo fallito|Tiro fallido',
    42: 'Frame over|Partie finie|Spiel vorbei|Partita finita|Partida terminada',
    43: 'Well played!|Bien joué !|Gut gespielt!|Ben giocato!|¡Bien jugado!',
    46: 'Menu|Menu|Menü|Menu|Menú', 48: 'You win!|Vous gagnez !|Du gewinnst!|Hai vinto!|¡Ganas!',
    49: 'The computer wins|L\'ordinateur gagne|Der Computer gewinnt|Vince il computer|Gana la CPU',
    50: 'Back|Retour|Zurück|Indietro|Atrás', 52: 'Ready|Prêt|Bereit|Pronto|Listo', 53: 'OK',
    54: '{200}',                                       # the HUD counter: scriptVars[200]
    55: 'Keep going!|Continuez !|Weiter so!|Continua così!|¡Sigue así!',
    56: 'Play again|Rejouer|Nochmal spielen|Gioca ancora|Jugar otra vez',
}
SPEECH = [   # per character: 0-2 grade, 3-5 trick shot made, 6-9 match, 10/11 won/lost, 12-15 final, 16/17
    'Not bad. Keep practising.|Pas mal. Continuez.|Nicht schlecht. Weiter üben.|Non male. Continua così.|No está mal. Sigue.',
    'Good shot!|Beau coup !|Guter Stoß!|Bel colpo!|¡Buen tiro!', 'Excellent!|Excellent !|Ausgezeichnet!|Eccellente!|¡Excelente!',
    'You did it.|Réussi.|Geschafft.|Ce l\'hai fatta.|Lo lograste.', 'Well played!|Bien joué !|Gut gespielt!|Ben giocato!|¡Bien jugado!',
    'Perfect!|Parfait !|Perfekt!|Perfetto!|¡Perfecto!', 'Let\'s play.|Jouons.|Lass uns spielen.|Giochiamo.|Juguemos.',
    'Ready when you are.|Quand vous voulez.|Bereit, wenn du es bist.|Pronto quando vuoi.|Cuando quieras.',
    'Break when ready.|Cassez quand vous voulez.|Stoß an, wenn du willst.|Spacca quando vuoi.|Saca cuando quieras.',
    'Show me what you\'ve got.|Montrez-moi ça.|Zeig, was du kannst.|Fammi vedere.|Demuéstrame lo que sabes.',
    'You beat me. Well played.|Vous m\'avez battu.|Du hast mich geschlagen.|Mi hai battuto.|Me has ganado.',
    'Better luck next time.|Plus de chance la prochaine fois.|Mehr Glück beim nächsten Mal.|Sarà per la prossima.'
    '|Suerte la próxima vez.',
    'So you made it to the final.|Vous voilà en finale.|Du hast es ins Finale geschafft.|Sei arrivato in finale.'
    '|Llegaste a la final.',
    'This is the big one.|C\'est le grand match.|Das ist das große Spiel.|Questa è la partita.|Este es el gran partido.',
    'Nobody beats me here.|Personne ne me bat ici.|Hier schlägt mich keiner.|Qui nessuno mi batte.|Aquí nadie me gana.',
    'Let\'s see how good you are.|Voyons ce que vous valez.|Mal sehen, wie gut du bist.|Vediamo quanto vali.'
    '|Veamos cuánto vales.',
    'You are the champion now!|Vous êtes le champion !|Jetzt bist du der Meister!|Ora sei tu il campione!'
    '|¡Ahora eres el campeón!',
    'The title stays with me.|Le titre reste à moi.|Der Titel bleibt bei mir.|Il titolo resta mio.|El título sigue siendo mío.',
]
RIVALS = ['Rival|Rival|Rivale|Rivale|Rival', 'Coach|Entraîneur|Trainer|Allenatore|Entrenador']
M3_TEXTS = {
    0: ['3D Pool'],
    1: parts(57, M3_LINES),
    2: ['Challenge passed!|Défi réussi !|Geschafft!|Sfida superata!|¡Reto superado!',   # 44, then the called pocket: 48, 49
        'Right pocket!|Bonne poche !|Richtige Tasche!|Buca giusta!|¡Tronera correcta!',
        'Wrong pocket.|Mauvaise poche.|Falsche Tasche.|Buca sbagliata.|Tronera equivocada.'],
    3: SPEECH * 3,                                     # gameVars[120] = line + 18 * character
    4: RIVALS + ['Club champion|Champion du club|Clubmeister|Campione del club|Campeón del club']
       + RIVALS + ['City champion|Champion de la ville|Stadtmeister|Campione cittadino|Campeón de la ciudad']
       + RIVALS + ['World champion|Champion du monde|Weltmeister|Campione del mondo|Campeón del mundo'],
    5: ['Shots: {0}\\Scoring shots: {1}\\Misses: {2}\\Balls potted: {3}\\Fouls: {4}\\Best run: {5}'
        '|Coups : {0}\\Coups réussis : {1}\\Ratés : {2}\\Billes empochées : {3}\\Fautes : {4}\\Meilleure série : {5}'
        '|Stöße: {0}\\Treffer: {1}\\Fehlstöße: {2}\\Versenkt: {3}\\Fouls: {4}\\Beste Serie: {5}'
        '|Tiri: {0}\\Tiri riusciti: {1}\\Errori: {2}\\Palle imbucate: {3}\\Falli: {4}\\Serie migliore: {5}'
        '|Tiros: {0}\\Tiros buenos: {1}\\Fallos: {2}\\Bolas metidas: {3}\\Faltas: {4}\\Mejor racha: {5}'],
    6: ['Game menu|Menu du jeu|Spielmenü|Menu di gioco|Menú del juego'],
    7: ['Get ready.|Préparez-vous.|Mach dich bereit.|Preparati.|Prepárate.'],
    8: ['Push out played. Fire: play on, right key: pass.|Push out joué. Feu : jouer, touche droite : passer.'
        '|Push-out gespielt. Feuer: weiter, rechte Taste: passen.|Push out giocato. Fuoco: gioca, tasto destro: passa.'
        '|Push out jugado. Fuego: seguir, tecla derecha: pasar.'],
    9: [''],
    10: ['Choose your group|Choisissez vos billes|Wähle deine Kugeln|Scegli il gruppo|Elige tu grupo'],
    11: numbered('Trick shot|Coup spécial|Trickstoß|Colpo speciale|Tiro especial', 15),
    12: ['Trick shot|Coup spécial|Trickstoß|Colpo speciale|Tiro especial'],
}
M3_WRAPPED = {1, 2, 3, 5, 7, 8, 11}


def menu3():
    D = lambda **k: Screen(left=9, right=9, dialog=True, **k)
    choice = lambda scr, y, var: scr.item(y, T_BUTTON, [say(BTX, 1), part_of(BTX, var)])
    s = []
    for n in range(2, 6):                              # 0-3: game menus, item i = text 1 part gameVars[100 + i]
        s.append(D(title=(6, 0), vars=[(i, 0x40, 100 + i) for i in range(n)]))
        for i in range(n):
            choice(s[-1], 26 + 24 * i, i)
    s.append(D(title=(10, 0), vars=[(0, 0x40, 105), (1, 0x40, 106)]))
    choice(s[4], 26, 0)
    choice(s[4], 50, 1)
    s.append(D().para(10, [say(PAR, 7)]))
    s.append(D(vars=[(0, 0x40, 107)]).para(10, [say(PAR, 1), part_of(PAR, 0)]))
    s.append(D(vars=[(0, 0x40, 108)]).para(10, [say(PAR, 1), part_of(PAR, 0)]))
    s.append(D().para(10, [say(PAR, 8)]))           # 6-8 are answered by fire or the right key
    s.append(D(vars=[(i, 0x40, 109 + i) for i in range(6)]).para(10, [say(PAR, 5)]))
    s.append(D(title=(12, 0), vars=[(0, 0x40, 115), (1, 0x40, 116), (2, 0x40, 119)])
             .para(26, [text_of(PAR, 2), part_of(PAR, 0)]))
    s.append(D(vars=[(0, 0x40, 117)]).para(10, [say(PAR, 1), part_of(PAR, 0)]))
    s.append(D(vars=[(0, 0x40, 117), (1, 0x40, 118)]).label(30, [say(LBL, 1), part_of(LBL, 0)])
             .label(50, [say(LBL, 1), part_of(LBL, 1)]))
    s.append(D(vars=[(0, 0x40, 117)]).para(10, [say(PAR, 2), part_of(PAR, 0)]))
    s.append(D(vars=[(0, 0x40, 120), (1, 0x40, 121)]).node(leaf(0, 6, 220, 84, PIC, 2))
             .label(94, [say(LBL, 4), part_of(LBL, 1)]).para(112, [say(PAR, 3), part_of(PAR, 0)]))
    return s

# ================================================================ output


def check(menu, screens, texts):
    for ref, n in USED:
        if ref == 'state':
            assert n < len(screens), (menu, 'goto', n)
        elif ref != 255:
            assert ref in texts and n < len(texts[ref]), (menu, 'text', ref, n)
    del USED[:]


def main():
    write = lambda name, data: open(os.path.join(OUT, name), 'wb').write(data)
    os.makedirs(OUT, exist_ok=True)
    write(FONT_IMG[1:], png(128, 70, (255, 255, 255)))
    write(FONT_META[1:], font_meta())
    # menu 3 starts in state 15, past its 15 states: no dialog until the game shows one
    for menu, build, default, para, texts, wrapped in (
            (1, menu1, 0, (220, 150), M1_TEXTS, M1_WRAPPED), (2, menu2, 0, (220, 150), M2_TEXTS, M2_WRAPPED),
            (3, menu3, 15, (200, 80), M3_TEXTS, M3_WRAPPED)):
        screens = build()
        check(menu, screens, texts)
        write('menu%02d.bin' % menu, menu_file(menu, screens, default, para))
        for n, lang in enumerate(LANGS):
            write('menu%02d_%s.txb' % (menu, lang), txb(menu, texts, n, wrapped))


if __name__ == '__main__':
    main()

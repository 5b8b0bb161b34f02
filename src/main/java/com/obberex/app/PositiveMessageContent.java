/*
 * Supplies the daily devotional text: a fixed table of thirteen entries, each with a verse and a
 * focus paragraph, plus three parallel sets of opening, deepening and closing paragraphs.
 * entryForToday maps the day of the year and a slot to one entry. build wraps that entry's focus
 * in the style set chosen by the entry's table position and pairs it with either a supplied verse
 * or the stored one. today chains both for slot 0 to give a single string, and spokenReference
 * turns a reference such as "Lucas 6:31" into a spelled-out Portuguese phrase. All state is static
 * and read-only.
 */
package com.obberex.app;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Fixed devotional entries and reflection texts for the daily positive message. */
public final class PositiveMessageContent {
    /** One devotional entry: API reference, displayed reference, source page, verse text and reflection focus. */
    static final class Entry {
        /**
         * English-form reference kept alongside the Portuguese display form, for example "Luke
         * 6:31" next to "Lucas 6:31".
         */
        final String apiReference;
        /**
         * Becomes the reference of every built reflection; its "book chapter:verse[-verse]" shape
         * is what spokenReference's pattern expects.
         */
        final String displayReference;
        /**
         * Handed to PositiveReflection by build without change.
         */
        final String sourcePageUrl;
        /**
         * Verse text that build falls back to whenever the supplied verse is null or blank, and
         * the verse that today() always passes in.
         */
        final String verifiedVerse;
        /**
         * Paragraph placed between the opening and the deepening text of the built body.
         */
        final String focus;

        Entry(String apiReference, String displayReference, String sourcePageUrl, String verifiedVerse, String focus) {
            this.apiReference = apiReference;
            this.displayReference = displayReference;
            this.sourcePageUrl = sourcePageUrl;
            this.verifiedVerse = verifiedVerse;
            this.focus = focus;
        }
    }

    /**
     * Order matters twice: entryForToday picks by position, and build picks the style by position
     * modulo 3. Inserting or moving an entry therefore changes both which entry a day gets and
     * which opening, deepening and closing wrap it. With 13 entries and a step of 3 per day, the
     * two counts share no factor, so the daily walk reaches every entry.
     */
    private static final Entry[] ENTRIES = {
            new Entry("Proverbs 15:1", "Provérbios 15:1",
                    "https://www.bibliaalmeida.com/proverbios/15",
                    "A resposta branda desvia o furor, mas a palavra dura suscita a ira.",
                    "Quando uma conversa se torna difícil, o primeiro impulso pode ser responder no mesmo tom. Porém, serenidade não é fraqueza; é a capacidade de proteger aquilo que realmente importa. Antes de falar, perceba o que você deseja construir com suas palavras. Uma pausa curta pode impedir uma ferida longa. Escolha uma frase clara, respeitosa e verdadeira. Mesmo que o outro não mude imediatamente, você terá preservado sua paz e criado uma possibilidade real de entendimento."),
            new Entry("1 Corinthians 13:4-7", "1 Coríntios 13:4-7",
                    "https://www.bibliaalmeida.com/1-corintios/13",
                    "O amor é sofredor, é benigno; o amor não é invejoso; o amor não se vangloria, não se ensoberbece, não se porta inconvenientemente, não busca os seus próprios interesses, não se irrita, não suspeita mal; não se regozija com a injustiça, mas se regozija com a verdade; tudo sofre, tudo crê, tudo espera, tudo suporta.",
                    "O amor se torna verdadeiro quando aparece nas atitudes pequenas e constantes. Ele pode estar em escutar sem interromper, reconhecer um erro, respeitar um limite ou oferecer ajuda sem exigir recompensa. Pense em alguém que precisa de cuidado, inclusive você. Qual gesto concreto pode tornar o dia dessa pessoa um pouco mais leve? Não é necessário fazer algo grandioso. A presença sincera, a paciência e a honestidade constroem relações seguras e lembram que ninguém precisa enfrentar tudo sozinho."),
            new Entry("Romans 12:21", "Romanos 12:21",
                    "https://www.bibliaalmeida.com/romanos/12",
                    "Não te deixes vencer do mal, mas vence o mal com o bem.",
                    "Situações injustas podem despertar raiva, cansaço e vontade de devolver a mesma dor. Ainda assim, agir com bondade não significa aceitar desrespeito nem permanecer onde existe perigo. Significa não permitir que a atitude de outra pessoa decida quem você será. Estabeleça limites, procure apoio e escolha uma resposta alinhada aos seus valores. Cada vez que você interrompe um ciclo de agressividade, protege a própria dignidade e abre espaço para decisões mais sábias e consequências mais saudáveis."),
            new Entry("Galatians 6:9", "Gálatas 6:9",
                    "https://www.bibliaalmeida.com/galatas/6",
                    "E não nos cansemos de fazer o bem, porque a seu tempo ceifaremos, se não houvermos desfalecido.",
                    "Há dias em que o esforço parece não produzir resultado e o caminho fica pesado. Nesses momentos, persistir não significa exigir de si uma força infinita. Também é persistência descansar, reorganizar prioridades e recomeçar com um passo menor. Reconheça o que você já atravessou e não despreze os avanços discretos. Escolha uma tarefa possível, conclua com calma e permita que esse movimento devolva confiança. O progresso sustentável costuma nascer da constância, não da pressa nem da cobrança excessiva."),
            new Entry("Romans 12:18", "Romanos 12:18",
                    "https://www.bibliaalmeida.com/romanos/12",
                    "Se for possível, quanto depender de vós, tende paz com todos os homens.",
                    "Buscar a paz não exige concordar com tudo nem assumir sozinho a responsabilidade por uma relação. A paz também depende de limites claros, conversas honestas e respeito mútuo. Faça a parte que está ao seu alcance: fale sem humilhar, escute sem abandonar suas necessidades e reconheça quando é melhor se afastar de um conflito. Você não controla a reação de todos, mas pode cuidar da maneira como se posiciona. Essa consciência reduz culpas indevidas e fortalece relações mais equilibradas."),
            new Entry("Proverbs 17:17", "Provérbios 17:17",
                    "https://www.bibliaalmeida.com/proverbios/17",
                    "O amigo ama em todo o tempo; e para a angústia nasce o irmão.",
                    "A amizade verdadeira não depende apenas de grandes encontros. Ela cresce quando existe presença nos dias comuns e apoio nos momentos difíceis. Talvez alguém próximo esteja precisando ser ouvido, mesmo sem saber como pedir ajuda. Uma mensagem breve, uma ligação ou uma pergunta feita com interesse sincero pode romper a solidão. Pense também em quem oferece cuidado a você. Valorizar essa presença fortalece o vínculo. Permita-se pedir ajuda quando necessário; compartilhar o peso é um gesto de confiança, não de fraqueza."),
            new Entry("Proverbs 17:22", "Provérbios 17:22",
                    "https://www.bibliaalmeida.com/proverbios/17",
                    "O coração alegre serve de bom remédio; mas o espírito abatido seca os ossos.",
                    "A alegria nem sempre chega como uma grande celebração. Muitas vezes ela aparece em instantes simples que passam despercebidos: uma música querida, uma conversa tranquila, o sabor de uma refeição ou alguns minutos de descanso. Isso não apaga problemas reais, mas oferece fôlego para enfrentá-los. Procure uma pequena fonte de leveza que esteja ao seu alcance e receba esse momento sem culpa. Se a tristeza estiver profunda ou persistente, conversar com alguém de confiança também pode ser um passo importante de cuidado."),
            new Entry("Proverbs 10:12", "Provérbios 10:12",
                    "https://www.bibliaalmeida.com/proverbios/10",
                    "O ódio excita contendas; mas o amor cobre todas as transgressões.",
                    "Guardar ressentimento mantém uma discussão viva mesmo quando ninguém mais está falando. Isso não significa ignorar o que aconteceu nem aceitar novas ofensas. Significa escolher o que merece continuar ocupando espaço dentro de você. Procure compreender seus sentimentos, estabeleça os limites necessários e evite alimentar provocações que só aumentam o desgaste. O perdão, quando possível e seguro, pode ser um processo gradual de libertação. Comece deixando de repetir mentalmente a briga e direcionando sua energia para aquilo que pode ser reconstruído."),
            new Entry("Proverbs 11:25", "Provérbios 11:25",
                    "https://www.bibliaalmeida.com/proverbios/11",
                    "A alma generosa prosperará, e o que regar também será regado.",
                    "Generosidade não depende apenas de dinheiro ou de grandes recursos. Ela pode estar no tempo oferecido, na atenção sem distrações, no conhecimento compartilhado e na palavra que devolve coragem. Quando ajudamos com equilíbrio, lembramos que a vida não precisa ser uma competição permanente. Escolha uma forma simples de contribuir sem ultrapassar seus próprios limites. Talvez seja agradecer, orientar, dividir uma tarefa ou reconhecer o esforço de alguém. O cuidado circula e cria ambientes em que todos se sentem mais seguros para crescer."),
            new Entry("Proverbs 12:25", "Provérbios 12:25",
                    "https://www.bibliaalmeida.com/proverbios/12",
                    "A ansiedade no coração do homem o abate; mas uma boa palavra o alegra.",
                    "Quando a preocupação cresce, a mente tenta resolver muitos problemas ao mesmo tempo e transforma possibilidades em certezas assustadoras. Volte sua atenção para o que é concreto. Pergunte a si mesmo qual assunto realmente precisa de uma decisão e qual pode esperar. Divida o problema em uma ação pequena, possível e segura. Fale consigo com a mesma gentileza que ofereceria a alguém querido. Se o peso continuar grande, procure apoio. Uma conversa acolhedora pode organizar pensamentos e devolver perspectiva ao caminho."),
            new Entry("Proverbs 14:29", "Provérbios 14:29",
                    "https://www.bibliaalmeida.com/proverbios/14",
                    "Quem é tardio em irar-se é grande em entendimento; mas o que é de ânimo precipitado exalta a loucura.",
                    "Sentir raiva é humano, mas não é necessário transformar todo sentimento em ação imediata. Entre o impulso e a resposta existe um espaço que pode proteger relacionamentos, decisões e a sua própria tranquilidade. Quando perceber o corpo tenso, reduza o ritmo, respire e adie a conversa por alguns minutos, se for possível. Pergunte qual necessidade está por trás da irritação. Ao identificar o que realmente incomoda, você pode se expressar com firmeza sem ferir. Autocontrole é escolher o momento e a forma mais construtiva de agir."),
            new Entry("Proverbs 16:24", "Provérbios 16:24",
                    "https://www.bibliaalmeida.com/proverbios/16",
                    "Palavras suaves são como favos de mel, doçura para a alma e saúde para o corpo.",
                    "As palavras permanecem na memória muito depois de uma conversa terminar. Uma frase dita com desprezo pode machucar, enquanto uma palavra sincera de reconhecimento pode acompanhar alguém por anos. Use sua voz de maneira consciente. Isso não exige esconder a verdade, mas comunicar o necessário sem retirar a dignidade do outro. Observe quem precisa de encorajamento e também a maneira como você fala consigo. Troque julgamentos automáticos por orientações claras. Uma linguagem respeitosa cria segurança para aprender, corrigir erros e seguir em frente."),
            new Entry("Luke 6:31", "Lucas 6:31",
                    "https://www.bibliaalmeida.com/lucas/6",
                    "Assim como quereis que os homens vos façam, do mesmo modo lhes fazei vós também.",
                    "Tratar o outro como gostaríamos de ser tratados começa com uma pergunta simples: que tipo de presença faria diferença para mim nesta situação? Talvez a resposta seja respeito, paciência, clareza ou uma oportunidade de recomeçar. Oferecer essa mesma dignidade não significa esquecer seus limites. Significa reconhecer que cada pessoa carrega desafios que nem sempre são visíveis. Na próxima conversa, escute antes de concluir, fale sem diminuir e escolha uma atitude justa. Pequenos gestos de consideração ajudam a construir uma convivência mais humana.")
    };
    /**
     * Openings, deepening paragraphs and closings are read with one shared style index, so the
     * three arrays must keep the same length. Each opening ends with a space so that it runs into
     * the focus text as a separate sentence.
     */
    private static final String[] REFLECTION_OPENINGS = {
            "Faça uma pausa breve. Inspire devagar e solte o ar sem pressa. Não é preciso resolver o dia inteiro de uma só vez. Perceba como essa leitura pode se transformar em uma atitude simples, concreta e possível. ",
            "Reserve este minuto para respirar com tranquilidade. Deixe os pensamentos desacelerarem e acolha a mensagem sem cobrança. Considere apenas o que pode ajudar em uma escolha serena ao longo do seu dia. ",
            "Diminua o ritmo por alguns instantes. Respire fundo e reconheça o que está ao seu alcance. Esta leitura não exige respostas perfeitas; ela oferece uma oportunidade de agir com mais atenção e equilíbrio. "
    };
    /**
     * Last segment of the body, so unlike the other two style arrays its strings carry no trailing
     * space.
     */
    private static final String[] REFLECTION_CLOSINGS = {
            "Não busque perfeição. Escolha um pequeno passo coerente com aquilo que deseja cultivar e prossiga com mais presença.",
            "Guarde somente a parte que fez sentido para você. Uma decisão gentil e consciente já pode mudar a direção das próximas horas.",
            "Permita que essa ideia acompanhe suas escolhas. Avance no seu tempo, com clareza, respeito e confiança no próximo passo possível."
    };
    /**
     * Placed after the entry's focus; the trailing space on each string separates it from the
     * closing.
     */
    private static final String[] REFLECTION_DEEPENING = {
            "Enquanto escuta, observe sem julgamento qual sentimento essa mensagem desperta. Talvez exista uma conversa a conduzir, uma escolha a rever ou um cuidado que foi adiado. Não tente mudar muitas coisas ao mesmo tempo. Dê nome ao que realmente importa, reconheça o que depende de você e transforme essa percepção em uma atitude realizável. Mudanças duradouras começam quando intenção e ação caminham juntas, mesmo que o primeiro movimento pareça pequeno. ",
            "Permita que a mensagem encontre uma situação concreta da sua vida. Em vez de procurar uma resposta perfeita, identifique o valor que você deseja preservar: respeito, coragem, paciência, honestidade ou cuidado. Pense em como esse valor pode orientar uma decisão nas próximas horas. Quando a mente tem uma direção clara, o peso das escolhas diminui. Você pode avançar com responsabilidade sem se cobrar domínio sobre tudo o que acontece ao redor. ",
            "Leve sua atenção para a forma como você tem tratado seus próprios limites, sentimentos e necessidades. Muitas vezes oferecemos compreensão aos outros, mas usamos dureza ao falar conosco. Experimente substituir a cobrança por uma orientação firme e respeitosa. Reconhecer uma dificuldade não é desistir; é enxergar o ponto de partida com honestidade. A partir dessa clareza, escolha uma ação que proteja seu equilíbrio e aproxime você da pessoa que deseja ser. "
    };

    /**
     * Group 1 is the book name, which may itself contain spaces as in "1 Coríntios"; group 2 is
     * the chapter, group 3 the first verse, and optional group 4 the last verse of a range. The
     * anchors require the whole trimmed string to match.
     */
    private static final Pattern REFERENCE_PATTERN = Pattern.compile("^(.+?)\\s+(\\d+):(\\d+)(?:-(\\d+))?$");

    /**
     * Not instantiable; every member is static.
     */
    private PositiveMessageContent() {
    }

    /**
     * Slot 0 is the entry used by today().
     */
    static Entry todayEntry() {
        return entryForToday(0);
    }

    /**
     * Advances three positions per day and one per slot, wrapping around the 13 entries. Day of
     * year from the default Calendar starts at 1, so day 1 slot 0 gives index 0, and day 5 slot 2
     * gives 4*3+2 = 14, which wraps to 1. The three slots of one day get three consecutive
     * entries, and the next day continues where they stopped. The count restarts from day 1 each
     * new year.
     */
    static Entry entryForToday(int slot) {
        int dayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // Out-of-range slots are clamped rather than rejected, so slot -1 behaves like 0 and slot
        // 7 like 2.
        int safeSlot = Math.max(0, Math.min(2, slot));
        return ENTRIES[Math.floorMod((dayOfYear - 1) * 3 + safeSlot, ENTRIES.length)];
    }

    /**
     * Reference comes from the entry's display form, and the verse comes from bibleVerse when it
     * has non-blank text, otherwise from the entry. The body is opening, focus, deepening and
     * closing, all chosen by the entry's position. The source page and the fromOnlineSource flag
     * go to PositiveReflection as given.
     */
    static PositiveReflection build(Entry entry, String apiReference, String bibleVerse, boolean fromOnlineSource) {
        String reference = entry.displayReference;
        // Collapses every run of whitespace, line breaks included, to one space, so "vence\n   o
        // mal" becomes "vence o mal".
        String verse = bibleVerse == null || bibleVerse.trim().isEmpty()
                ? entry.verifiedVerse
                : bibleVerse.replaceAll("\\s+", " ").trim();
        // Identity lookup: an Entry that is not one of the ENTRIES objects is not found and falls
        // back to index 0, and so to style 0.
        int themeIndex = indexOf(entry);
        // Entry index 4 gives style 1 and index 12 gives style 0.
        int styleIndex = Math.floorMod(themeIndex, REFLECTION_OPENINGS.length);
        // The focus text needs the added space because, unlike the opening and deepening strings,
        // it ends without one.
        String body = REFLECTION_OPENINGS[styleIndex]
                + entry.focus + " "
                + REFLECTION_DEEPENING[styleIndex]
                + REFLECTION_CLOSINGS[styleIndex];
        return new PositiveReflection(reference, verse, body, entry.sourcePageUrl, fromOnlineSource);
    }

    /**
     * Examples: "Lucas 6:31" gives "Lucas, capítulo 6, versículo 31"; "1 Coríntios 13:4-7" gives
     * "1 Coríntios, capítulo 13, versículos 4 a 7". Null is treated as empty text.
     */
    static String spokenReference(String reference) {
        String value = reference == null ? "" : reference.trim();
        Matcher matcher = REFERENCE_PATTERN.matcher(value);
        // Text without a trailing chapter:verse still gets every colon replaced by ", versículo ",
        // so it reads somewhat naturally.
        if (!matcher.matches()) {
            return value.replace(":", ", versículo ");
        }
        String book = matcher.group(1);
        String chapter = matcher.group(2);
        String firstVerse = matcher.group(3);
        String lastVerse = matcher.group(4);
        // A range uses the plural word and joins its two ends with "a".
        if (lastVerse != null && !lastVerse.isEmpty()) {
            return book + ", capítulo " + chapter + ", versículos " + firstVerse + " a " + lastVerse;
        }
        return book + ", capítulo " + chapter + ", versículo " + firstVerse;
    }

    /**
     * Compares object identity, not field values, and returns the first position holding this
     * exact object; 0 when none does.
     */
    private static int indexOf(Entry entry) {
        for (int index = 0; index < ENTRIES.length; index++) {
            if (ENTRIES[index] == entry) {
                return index;
            }
        }
        return 0;
    }

    /** Returns today's verse followed by its reflection. */
    public static String today() {
        Entry entry = todayEntry();
        // Passes the entry's own verse, so build never substitutes text here, and marks the result
        // as not from an online source. The returned string is the verse, one space, then the
        // body.
        PositiveReflection reflection = build(entry, entry.displayReference, entry.verifiedVerse, false);
        return reflection.verse + " " + reflection.reflection;
    }
}

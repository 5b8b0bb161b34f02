/*
 * Supplies one anti-scam tip per day from a fixed table of twenty title and text pairs. The day of
 * the year picks the row, so every caller on the same day gets the same tip. A Tip also builds the
 * sentence that is read aloud, which ends by crediting the source name. The receiver uses today()
 * for its notification title and body.
 */
package com.obberex.app;

import java.util.Calendar;

public final class AntiScamContent {
    /**
     * Public source page for the tips. This file does not read it.
     */
    public static final String SOURCE_URL = "https://www.bcb.gov.br/meubc/faqs/s/golpes";
    public static final String SOURCE_NAME = "Banco Central do Brasil";
    private AntiScamContent() {}

    /**
     * Each row is {title, text}. today() reads indices 0 and 1 of every row, so new rows must keep
     * exactly that order and length.
     */
    private static final String[][] TIPS = {
        {"Pedido urgente de dinheiro", "Recebeu mensagem de um conhecido pedindo Pix com urgência? Não transfira antes de telefonar para a pessoa por outro número e confirmar o pedido."},
        {"Confira quem vai receber", "Antes de confirmar um Pix, pare por alguns segundos e confira o nome completo do beneficiário e o valor. A pressa favorece o golpista."},
        {"Falsa central do banco", "Bancos não pedem senha, código de segurança nem instalação de aplicativo por telefone. Desligue e procure o canal oficial do seu banco."},
        {"Acesso remoto ao celular", "Nunca instale aplicativo de acesso remoto a pedido de alguém que ligou dizendo ser do banco. Esse acesso pode permitir movimentações na sua conta."},
        {"Cartão e senha", "Não entregue cartão nem informe senha a outra pessoa, mesmo que ela diga trabalhar para o banco. Funcionários não recolhem cartão na sua casa."},
        {"Pix recebido por engano", "Se alguém pedir devolução de um Pix, confira primeiro o extrato e use apenas a função Devolver dentro da transação original. Nunca envie para outra conta."},
        {"Link recebido por mensagem", "Não cadastre chave Pix nem informe dados bancários em links recebidos por mensagem. Abra diretamente o aplicativo oficial do banco."},
        {"Prêmio ou herança", "Desconfie de prêmio, herança ou doação que exige pagamento antecipado. Não transfira dinheiro para liberar um valor prometido."},
        {"Ajuda no caixa eletrônico", "Não aceite ajuda de desconhecidos no caixa eletrônico. Se precisar, procure somente funcionário identificado do banco."},
        {"Compra em site falso", "Antes de comprar, confira o endereço do site, pesquise a reputação da loja e desconfie de preço muito abaixo do mercado."},
        {"Golpe do falso boleto", "Confira no aplicativo do banco o nome do beneficiário do boleto antes de pagar. Se o nome estiver diferente, cancele a operação."},
        {"Código recebido por SMS", "Nunca informe a terceiros códigos recebidos por SMS ou aplicativo. Eles podem ser usados para tomar sua conta ou confirmar operações."},
        {"Áudio e vídeo podem ser falsos", "Golpistas podem imitar voz e imagem com inteligência artificial. Confirme pedidos de dinheiro por outro canal e faça uma pergunta pessoal."},
        {"Pressão e ameaça", "Desconfie de quem exige decisão imediata, ameaça bloquear sua conta ou manda manter segredo. Pare e confirme nos canais oficiais."},
        {"Notificações do banco", "Ative alertas de movimentação no aplicativo do banco. Assim você percebe rapidamente compras e transferências que não reconhece."},
        {"Empréstimo falso", "Instituições sérias não exigem depósito antecipado para liberar empréstimo. Não pague taxa para receber crédito."},
        {"Conta usada por terceiros", "Não empreste sua conta para receber ou transferir dinheiro de terceiros. Você pode ser envolvido em fraude mesmo sem perceber."},
        {"Foi vítima de golpe?", "Avise imediatamente o seu banco e registre um boletim de ocorrência. Em fraude com Pix, solicite ao banco a abertura do Mecanismo Especial de Devolução."},
        {"Canais oficiais", "Na dúvida, não clique, não responda e não transfira. Digite você mesmo o endereço oficial ou use o telefone que aparece no cartão do banco."},
        {"Dados pessoais", "Evite publicar documentos, endereço, telefone e rotina nas redes sociais. Essas informações podem ser usadas para criar golpes convincentes."}
    };

    /**
     * Creates a new Tip on each call. Nothing is cached, so the result changes only when the local
     * calendar day changes.
     */
    public static Tip today() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // DAY_OF_YEAR runs from 1 to 366, so with 20 rows day 1 gives index 1, day 20 gives 0 and
        // day 366 gives 6. floorMod keeps the index in 0..19 for any value.
        String[] tip = TIPS[Math.floorMod(day, TIPS.length)];
        return new Tip(tip[0], tip[1]);
    }

    /**
     * Immutable pair of strings copied from one table row.
     */
    public static final class Tip {
        public final String title;
        public final String text;
        Tip(String title, String text) { this.title = title; this.text = text; }
        /**
         * Builds one line for speech. For example, with title T and text X it returns "Dica
         * antigolpe de hoje. T. X Fonte: " followed by the source name and a final period.
         */
        public String spokenText() { return "Dica antigolpe de hoje. " + title + ". " + text + " Fonte: " + SOURCE_NAME + "."; }
    }
}

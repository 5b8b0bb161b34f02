/*
 * Robolectric tests that talk to AgentActivity through its text box and send button. Each test
 * checks the reply bubble and what the request changed in RoutineStore, ShoppingStore and the
 * armed alarms. say types a request and checks the bubble after it, and newest returns the routine
 * saved last.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgentActivityTest {
    @Rule public Screens screens = new Screens();
    private final Context context = RuntimeEnvironment.getApplication();
    private AgentActivity agent;

    @Before public void open() {
        agent = screens.open(AgentActivity.class);
    }

    @Test public void createsAReminderWithTimeAndDays() {
        say("me lembre de regar as plantas às 7h30 de segunda a sexta",
                "Pronto! Agendei “Regar as plantas” para 07:30, de segunda a sexta.");
        RoutineItem item = newest();
        // Mask 62 has bits 1 to 5 set, five bits for the five days named.
        assertEquals(Arrays.asList("Regar as plantas", 7, 30, 62, 0, false),
                Arrays.asList(item.title, item.hour, item.minute, item.daysMask, item.repeatIntervalMinutes, item.specificDate));
        assertTrue(Screens.armedRoutines().contains(item.id));
        // Buying is only the reminder's subject: nothing goes to the shopping list.
        say("me lembre de comprar pão às 10 horas", "Pronto! Agendei “Comprar pão” para 10:00, todos os dias.");
        // An empty list shows that the "comprar" wording was not taken as a shopping request.
        assertTrue(ShoppingStore.load(context).isEmpty());
    }

    @Test public void readsDatesRepeatsAndRefusesThePast() {
        // The dose phrase ", 2 comprimidos" is expected to make the item a medication with "Dose:
        // 2 comprimidos" as its details.
        say("me lembre de pagar a conta, 2 comprimidos, às 10 horas no dia 5 de dezembro de 2099",
                "Pronto! Agendei “Pagar a conta, 2 comprimidos” para 10:00, 05/12/2099.");
        RoutineItem dated = newest();
        assertEquals(Arrays.asList(true, 2099, 12, 5, 0, "Dose: 2 comprimidos", "Medicamento"),
                Arrays.asList(dated.specificDate, dated.year, dated.month, dated.day, dated.daysMask, dated.details, dated.category));
        // Captured before the request, so the routine's start time is either this minute or the
        // next one.
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 1);
        say("me lembre de beber água a cada 2 horas", "todos os dias, repetindo a cada 120 minutos.");
        RoutineItem water = newest();
        assertEquals(120, water.repeatIntervalMinutes);
        // With no time given, it starts a minute from now.
        int late = water.hour * 60 + water.minute - soon.get(Calendar.HOUR_OF_DAY) * 60 - soon.get(Calendar.MINUTE);
        // floorMod handles midnight. With soon at 23:59 and the routine at 00:00, late = -1439,
        // and floorMod gives 1, which passes.
        assertTrue(water.hour + ":" + water.minute, Math.floorMod(late, 1440) <= 1);
        // Counting first lets the test prove that a past date saves nothing.
        int count = RoutineStore.load(context).size();
        say("me lembre de votar às 8 horas no dia 1 de janeiro de 2000",
                "Essa data e esse horário já passaram. Diga uma data futura para eu agendar.");
        assertEquals(count, RoutineStore.load(context).size());
    }

    @Test public void takesTheScreensOwnPhrasing() {
        say("lembre de tomar Losartana, 1 comprimido, às 9 horas todos os dias",
                "Pronto! Agendei “Tomar Losartana, 1 comprimido” para 09:00, todos os dias.");
        // "lembre de" with no activity gets a question back instead of a reminder.
        say("lembre de", "Qual atividade você quer que eu lembre?");
    }

    @Test public void asksForTheTimeThenSchedules() {
        say("me lembre de ligar para a Maria", "Certo: “ligar para a Maria”. Em qual horário devo avisar?");
        // The time given alone completes the pending request, and the routine repeats every day.
        say("às 15 horas", "Pronto! Agendei “Ligar para a Maria” para 15:00, todos os dias.");
    }

    @Test public void addsToAndReadsTheShoppingList() {
        say("mostrar minha lista de compras", "Sua lista de compras está vazia.");
        say("adicione arroz à lista de compras", "Adicionei “Arroz” à sua lista de compras.");
        say("adicione feijão preto à lista de compras", "Adicionei “Feijão preto” à sua lista de compras.");
        say("adicione à lista de compras", "Diga o produto.");
        say("mostrar minha lista de compras", "Na sua lista há 2 itens: Arroz e Feijão preto.");
    }

    @Test public void summarizesCompletesAndHelps() {
        // The count of 5 comes from the routines already present when the screen opens.
        say("mostre meu resumo de hoje", "Hoje você concluiu 0 de 5 tarefas.");
        say("já fiz tirar o lixo", "Muito bem! Marquei “Tirar o lixo” como concluída.");
        // Routine 104 is the "Tirar o lixo" routine that the previous request matched by name.
        assertTrue(RoutineStore.findById(context, 104).completed);
        say("mostre meu resumo de hoje", "Hoje você concluiu 1 de 5 tarefas.");
        say("concluir dançar valsa", "Não encontrei essa atividade. Diga o nome como aparece em Minhas Rotinas.");
        // Only the start of the help reply is checked, because say uses contains.
        say("o que você consegue fazer?", "Posso criar lembretes, informar a próxima rotina");
    }

    /** Types the request and sends it, as the user does; the agent's last bubble holds reply. */
    private void say(String request, String reply) {
        Screens.all(agent, EditText.class).get(0).setText(request);
        Screens.tap(agent, "Enviar pedido");
        List<String> texts = Arrays.asList(Screens.text(agent).split("\n"));
        // lastIndexOf finds the newest copy of a repeated request, such as the second "mostrar
        // minha lista de compras".
        int asked = texts.lastIndexOf(request);
        // The line right after the request must contain the expected reply. When the request is
        // missing, or is the last line, the assertion fails.
        assertTrue(texts.toString(), asked >= 0 && texts.get(asked + 1).contains(reply));
    }

    private RoutineItem newest() {
        List<RoutineItem> items = RoutineStore.load(context);
        return items.get(items.size() - 1);
    }
}

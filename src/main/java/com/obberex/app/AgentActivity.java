/*
 * A chat screen turns Portuguese requests into routines, shopping-list entries and summaries,
 * whether they are typed, spoken or sent by a quick button. Every input goes into process, which
 * normalizes the text, picks one handler by keyword and posts the reply as an agent bubble that is
 * also read aloud. Reminders pass from createReminder to saveRoutine, which reads the time, repeat
 * interval, weekdays or a specific date with regular expressions, then saves through RoutineStore
 * and schedules through AlarmScheduler. The only state kept between messages is pendingTitle,
 * which holds a title until a later message supplies its time. Voice input first asks for the
 * microphone permission, then launches the system recognizer, whose top result goes back into
 * process.
 */
package com.obberex.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also serves as the TextToSpeech init listener, so the engine made in onCreate reports back
 * through onInit on this same object.
 */
public class AgentActivity extends BaseActivity implements TextToSpeech.OnInitListener {
    /**
     * The two request codes must differ, because onRequestPermissionsResult and onActivityResult
     * use them to tell the microphone permission answer apart from the speech recognizer result.
     */
    private static final int REQUEST_MICROPHONE = 811;
    private static final int REQUEST_SPEECH = 810;

    private LinearLayout messages;
    private ScrollView conversationScroll;
    private EditText input;
    private TextToSpeech speech;
    private boolean speechReady;
    /**
     * A reminder title still waiting for its time. createReminder sets it when a request has a
     * title but no time, and clears it once a later message gives the time.
     */
    private String pendingTitle;

    /**
     * The screen is built before the speech engine is created, so the two greeting bubbles appear
     * at once and are not spoken.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(UiKit.PURPLE_DARK);
        getWindow().setNavigationBarColor(Color.WHITE);
        buildScreen();
        speech = SystemVoiceEngine.create(this, this);
    }

    private void buildScreen() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(UiKit.BACKGROUND);
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(12),dp(12),dp(16),dp(12));
        header.setBackground(UiKit.gradient(UiKit.PURPLE_DARK, UiKit.MAGENTA, UiKit.CORAL, 0, this));
        // The back arrow only finishes this activity. No conversation state is kept after that.
        Button back = smallButton("‹", Color.argb(50,255,255,255), Color.WHITE); back.setTextSize(30); back.setOnClickListener(v -> finish());
        header.addView(back,new LinearLayout.LayoutParams(dp(48),dp(48)));
        LinearLayout titles=new LinearLayout(this); titles.setOrientation(LinearLayout.VERTICAL); titles.setPadding(dp(10),0,0,0);
        TextView title=text("Agente de Rotina", 21, Color.WHITE); title.setTypeface(Typeface.DEFAULT,Typeface.BOLD); titles.addView(title);
        // Connectivity is read once, while the screen is built, so this status line does not
        // change if the network drops or comes back later.
        titles.addView(text(isOnline()?"● on-line e pronto para ouvir":"● sem internet — digitação disponível",12,Color.argb(225,255,255,255)));
        header.addView(titles,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); root.addView(header);

        HorizontalScrollView quickScroll=new HorizontalScrollView(this); quickScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout quick=new LinearLayout(this); quick.setPadding(dp(12),dp(11),dp(12),dp(9));
        // Each quick button sends a fixed command sentence rather than its label, and that
        // sentence is shown as the user's bubble. For example, "Beber água" sends "lembre de beber
        // água a cada 40 minutos", which creates a routine repeating every 40 minutes, starting
        // one minute from now.
        quick.addView(quickButton("Resumo de hoje","mostre meu resumo de hoje"));
        quick.addView(quickButton("Beber água","lembre de beber água a cada 40 minutos"));
        quick.addView(quickButton("Lista de compras","mostrar minha lista de compras"));
        quick.addView(quickButton("Testar voz","testar voz natural"));
        quick.addView(quickButton("Escolher voz","configurar voz natural"));
        quick.addView(quickButton("Ajuda","o que você consegue fazer?"));
        quickScroll.addView(quick); root.addView(quickScroll);

        // A height of 0 with weight 1 makes the conversation take all the space between the
        // quick-button row and the input bar, and fillViewport stretches the message column when
        // it is short.
        conversationScroll=new ScrollView(this); conversationScroll.setFillViewport(true); messages=new LinearLayout(this); messages.setOrientation(LinearLayout.VERTICAL);
        messages.setPadding(dp(14),dp(8),dp(14),dp(18)); conversationScroll.addView(messages); root.addView(conversationScroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));

        LinearLayout inputBar=new LinearLayout(this); inputBar.setGravity(Gravity.CENTER_VERTICAL); inputBar.setPadding(dp(10),dp(9),dp(10),dp(10));
        inputBar.setBackgroundColor(Color.WHITE); inputBar.setElevation(dp(8));
        Button mic=smallButton("🎙",Color.rgb(238,235,255),UiKit.PURPLE); mic.setContentDescription("Falar com o agente"); mic.setOnClickListener(v->startVoiceInput());
        inputBar.addView(mic,new LinearLayout.LayoutParams(dp(52),dp(52)));
        input=new EditText(this); input.setHint("Digite seu pedido..."); input.setSingleLine(false); input.setMaxLines(3); input.setTextColor(UiKit.INK); input.setHintTextColor(Color.rgb(145,150,173)); input.setTextSize(16); input.setPadding(dp(15),dp(9),dp(15),dp(9)); input.setBackground(UiKit.outlined(UiKit.BACKGROUND,UiKit.LINE,18,this));
        LinearLayout.LayoutParams inputParams=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); inputParams.setMargins(dp(8),0,dp(8),0); inputBar.addView(input,inputParams);
        Button send=smallButton("➤",UiKit.PURPLE,Color.WHITE); send.setContentDescription("Enviar pedido"); send.setOnClickListener(v->submitInput());
        inputBar.addView(send,new LinearLayout.LayoutParams(dp(52),dp(52))); root.addView(inputBar);
        // The finished root goes through AdFooter.setContentView instead of a direct
        // setContentView call.
        AdFooter.setContentView(this,root);

        // Both greetings pass false for spoken, so opening the screen shows them without reading
        // them aloud.
        addAgentMessage("Olá! Eu posso criar lembretes, organizar sua rotina e adicionar itens à lista de compras. Você pode digitar ou tocar no microfone.",false);
        addAgentMessage("Experimente: “lembre de tomar Losartana, 1 comprimido, às 9 horas todos os dias”.",false);
    }

    /**
     * The click handler calls process with showUser true, so a quick command behaves exactly like
     * the same sentence typed by hand.
     */
    private Button quickButton(String label,String command){Button button=new Button(this);button.setText(label);button.setTextColor(UiKit.PURPLE);button.setTextSize(13);button.setAllCaps(false);button.setBackground(UiKit.outlined(Color.WHITE,UiKit.LINE,16,this));button.setOnClickListener(v->process(command,true));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(44));params.setMargins(0,0,dp(8),0);button.setLayoutParams(params);return button;}
    /**
     * Text that is blank after trimming is ignored. The field is cleared and the keyboard hidden
     * before process runs, so the reply bubble appears with the keyboard out of the way.
     */
    private void submitInput(){String text=input.getText().toString().trim();if(text.isEmpty())return;input.setText("");InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);if(imm!=null)imm.hideSoftInputFromWindow(input.getWindowToken(),0);process(text,true);}
    /**
     * Branch order decides meaning, since every test is a substring check on the normalized text.
     * Showing the shopping list must come before adding to it, completion before reminders, and
     * the broad greeting words last. A reminder to buy something stays a reminder. While
     * pendingTitle is set, any text no earlier branch claims goes to createReminder.
     */
    private void process(String text,boolean showUser){if(showUser)addUserMessage(text);String normalized=normalize(text);String reply;
        // Every test runs on the normalized text, so accents and capitals don't matter: "Previsão"
        // matches "previsao". In the shopping-add branch, && binds tighter than ||, so any mention
        // of "lista de compras" adds an item, while a bare "comprar" adds one only when the text
        // isn't a reminder.
        if(normalized.contains("configurar voz")||normalized.contains("escolher voz"))reply="A voz masculina do Agente já está instalada e configurada. Você não precisa escolher nenhum motor.";
        else if(normalized.contains("testar voz"))reply="Olá! Esta é a nova voz do seu Agente de Rotina. Vou falar seus lembretes com clareza e em um ritmo mais natural.";
        else if(normalized.contains("previsao")||normalized.contains("tempo hoje")){startActivity(new Intent(this,WeatherActivity.class));reply="Vou consultar a previsão para sua localização.";}
        else if(normalized.contains("proxima rotina")||normalized.contains("proximo lembrete"))reply=routineSummary();
        else if(normalized.contains("estou desconfiado")||normalized.contains("pode ser golpe")){startActivity(new Intent(this,SafetyCheckActivity.class));reply="Pare antes de pagar ou fornecer dados. Abri o checklist de segurança.";}
        else if(normalized.contains("o que voce consegue")||normalized.equals("ajuda")||normalized.contains("como funciona"))reply="Posso criar lembretes, informar a próxima rotina, consultar o clima, mostrar o resumo de hoje, marcar tarefas concluídas, ajudar em caso de golpe e adicionar produtos à lista de compras.";
        else if(normalized.contains("lista de compras")&&(normalized.contains("mostrar")||normalized.contains("qual")||normalized.contains("ver ")))reply=shoppingSummary();
        else if(normalized.contains("lista de compras")||normalized.contains("comprar")&&!looksLikeReminder(normalized))reply=addShopping(text);
        else if(normalized.contains("resumo")||normalized.contains("tarefas de hoje")||normalized.contains("minha rotina hoje"))reply=routineSummary();
        else if(normalized.contains("concluir")||normalized.contains("concluida")||normalized.startsWith("feito ")||normalized.contains("ja fiz"))reply=completeRoutine(text);
        else if(looksLikeReminder(normalized)||pendingTitle!=null)reply=createReminder(text);
        else if(normalized.contains("oi")||normalized.contains("ola")||normalized.contains("bom dia")||normalized.contains("boa tarde")||normalized.contains("boa noite"))reply="Olá! O que você quer organizar agora?";
        else reply="Eu entendi seu texto, mas preciso de um pedido de rotina. Tente: “lembre de tirar o lixo às 19 horas de segunda a sexta”.";
        // Every branch assigns reply, so each input produces exactly one agent bubble, and that
        // bubble is always spoken.
        addAgentMessage(reply,true);}

    /**
     * These are substring tests on normalized text, so "lembre" also matches "lembre-me" and "me
     * lembre de".
     */
    private boolean looksLikeReminder(String normalized){return normalized.contains("lembre")||normalized.contains("lembrar")||normalized.contains("agende")||normalized.contains("agendar")||normalized.contains("crie uma tarefa")||normalized.contains("criar uma tarefa")||normalized.contains("nova rotina")||normalized.contains("adicionar rotina");}
    /**
     * createReminder reads time and repeat from the current message before deciding anything. That
     * lets a short follow-up such as "às 8 horas" finish a pending title.
     */
    private String createReminder(String original){String normalized=normalize(original);int[] time=extractTime(normalized);int repeat=extractRepeat(normalized);String title;
        // When a title is pending and this message has a time, the stored title is used and this
        // message's text supplies the date, weekdays and repeat. The normal title extraction is
        // skipped.
        if(pendingTitle!=null&&time!=null){title=pendingTitle;pendingTitle=null;return saveRoutine(title,original,normalized,time,repeat);}
        title=extractRoutineTitle(original);if(title.isEmpty())return "Qual atividade você quer que eu lembre?";
        // A repeating reminder with no clock time starts one minute from now. At 10:59 this gives
        // {11, 0}, and Calendar rolls 23:59 over to {0, 0}.
        if(time==null&&repeat>0){Calendar nextMinute=Calendar.getInstance();nextMinute.add(Calendar.MINUTE,1);time=new int[]{nextMinute.get(Calendar.HOUR_OF_DAY),nextMinute.get(Calendar.MINUTE)};}
        // Without a time, the title is kept in pendingTitle and the user is asked for one. The
        // next message that no earlier branch in process claims will be sent back here.
        if(time==null){pendingTitle=title;return "Certo: “"+title+"”. Em qual horário devo avisar?";}
        return saveRoutine(title,original,normalized,time,repeat);}

    /**
     * Date sources are tried in order: "amanha" means tomorrow, "hoje" means today, then a numeric
     * date, then a written one. For example, "25/12" sets month index 11 and day 25 in the current
     * year, and "dia 5 de marco de 2030" sets 2030, index 2 and day 5.
     */
    private String saveRoutine(String title,String original,String normalized,int[] time,int repeat){Calendar date=Calendar.getInstance();boolean specific=false;if(normalized.contains("amanha")){date.add(Calendar.DATE,1);specific=true;}else if(normalized.contains("hoje"))specific=true;else{Matcher numeric=Pattern.compile("\\b(\\d{1,2})[/-](\\d{1,2})(?:[/-](\\d{4}))?").matcher(normalized);if(numeric.find()){date.set(Calendar.YEAR,numeric.group(3)==null?date.get(Calendar.YEAR):Integer.parseInt(numeric.group(3)));date.set(Calendar.MONTH,Integer.parseInt(numeric.group(2))-1);date.set(Calendar.DATE,Integer.parseInt(numeric.group(1)));specific=true;}else{Matcher words=Pattern.compile("(?:dia\\s+)?(\\d{1,2})\\s+de\\s+(janeiro|fevereiro|marco|abril|maio|junho|julho|agosto|setembro|outubro|novembro|dezembro)(?:\\s+de)?\\s*(\\d{4})?").matcher(normalized);if(words.find()){date.set(Calendar.YEAR,words.group(3)==null?date.get(Calendar.YEAR):Integer.parseInt(words.group(3)));date.set(Calendar.MONTH,monthNumber(words.group(2))-1);date.set(Calendar.DATE,Integer.parseInt(words.group(1)));specific=true;}}}
        // A specific date overrides both the weekday mask and the repeat interval, which are
        // forced to 0, so a dated reminder fires once.
        int days=specific?0:extractDays(normalized),repeatMinutes=specific?0:repeat;String category=categoryFor(normalized);String details=detailsFor(original);
        // Masking the clock value with Integer.MAX_VALUE keeps the id non-negative when it is
        // narrowed to int. The month is stored 1-based, while Calendar counts it from 0.
        RoutineItem item=new RoutineItem((int)(System.currentTimeMillis()&Integer.MAX_VALUE),capitalize(title),details,category,time[0],time[1],days,repeatMinutes,specific,specific?date.get(Calendar.YEAR):0,specific?date.get(Calendar.MONTH)+1:0,specific?date.get(Calendar.DATE):0,true,false);
        // The past-date check runs before anything is loaded, saved or scheduled, so a rejected
        // reminder leaves no trace. The reply shows either dd/MM/yyyy or the weekday label, and a
        // repeat note only for undated items.
        if(specific){Calendar scheduled=Calendar.getInstance();scheduled.set(item.year,item.month-1,item.day,item.hour,item.minute,0);if(scheduled.getTimeInMillis()<=System.currentTimeMillis())return "Essa data e esse horário já passaram. Diga uma data futura para eu agendar.";}List<RoutineItem> all=RoutineStore.load(this);all.add(item);RoutineStore.save(this,all);AlarmScheduler.schedule(this,item);String dateText=specific?String.format(Locale.getDefault(),"%02d/%02d/%04d",item.day,item.month,item.year):daysLabel(days);String repeatText=repeatMinutes>0&&!specific?", repetindo a cada "+repeatMinutes+" minutos":"";return String.format(Locale.getDefault(),"Pronto! Agendei “%s” para %02d:%02d, %s%s.",item.title,item.hour,item.minute,dateText,repeatText);}

    /**
     * Patterns are tried in order: "as 7h30" or "as 7:30" gives {7, 30}, "as 9 horas" gives {9,
     * 0}, and a bare "9 horas" gives {9, 0}, unless it is a repeat such as "a cada 9 horas". "as
     * 9" alone matches none of them and returns null. Only the first pattern has a minute group.
     */
    private int[] extractTime(String normalized){Pattern[] patterns={Pattern.compile("(?:\\bas\\s+|\\bpara\\s+as\\s+)([01]?\\d|2[0-3])(?::|h)([0-5]\\d)"),Pattern.compile("(?:\\bas\\s+|\\bpara\\s+as\\s+)([01]?\\d|2[0-3])\\s*horas?"),Pattern.compile("(?<!a cada )\\b([01]?\\d|2[0-3])\\s*horas?\\b")};for(Pattern p:patterns){Matcher m=p.matcher(normalized);if(m.find())return new int[]{Integer.parseInt(m.group(1)),m.groupCount()>1&&m.group(2)!=null?Integer.parseInt(m.group(2)):0};}return null;}
    /**
     * An "hora" unit is converted to minutes, and the result is capped at 720. For example, "a
     * cada 2 horas" gives 120, and "a cada 15 horas" gives 900, which is cut to 720.
     */
    private int extractRepeat(String normalized){Matcher m=Pattern.compile("a cada\\s+(\\d{1,3})\\s*(minuto|minutos|hora|horas)").matcher(normalized);if(!m.find())return 0;int n=Integer.parseInt(m.group(1));int minutes=m.group(2).startsWith("hora")?n*60:n;return Math.min(minutes,720);}
    // Weekday bitmask, bit 0 = Sunday.
    private int extractDays(String normalized){if(normalized.contains("segunda a sexta")||normalized.contains("dias uteis"))return 62;if(normalized.contains("fim de semana"))return 65;if(normalized.contains("todos os dias")||normalized.contains("todo dia"))return 127;String[] names={"domingo","segunda","terca","quarta","quinta","sexta","sabado"};int mask=0;for(int i=0;i<7;i++)if(normalized.contains(names[i]))mask|=1<<i;return mask==0?127:mask;}
    private String extractRoutineTitle(String original){return original.trim().replaceFirst("(?iu)^.*?(me lembre de|lembre-me de|lembrar de|lembre de|agende|agendar|crie uma tarefa para|criar uma tarefa para|nova rotina para|adicionar rotina para)\\s*","").replaceFirst("(?iu)\\s+(às|as|para as)\\s+\\d{1,2}(?::\\d{2}|h\\d{0,2})?\\s*(horas?)?.*$","").replaceFirst("(?iu)\\s+a cada\\s+\\d+\\s*(minutos?|horas?).*$","").replaceAll("(?iu)\\s+(?:no\\s+)?dia\\s+\\d{1,2}\\s+de\\s+[a-zç]+(?:\\s+de)?\\s*\\d{0,4}\\s*$","").replaceAll("(?iu)\\s+\\d{1,2}[/-]\\d{1,2}(?:[/-]\\d{4})?\\s*$","").replaceAll("(?iu)\\s+(todos os dias|todo dia|de segunda a sexta|nos dias úteis|no fim de semana|hoje|amanhã)\\s*$","").replaceAll("^[,.:;\\- ]+|[,.:;\\- ]+$","").trim();}
    /**
     * Runs on the original text, so an accented "cápsula" still matches. "1 comprimido" gives
     * "Dose: 1 comprimido", and text with no dose gives an empty string.
     */
    private String detailsFor(String original){Matcher m=Pattern.compile("(?iu)(\\d+(?:[,.]\\d+)?\\s*(?:comprimidos?|gotas?|ml|cápsulas?|copos?))").matcher(original);return m.find()?"Dose: "+m.group(1):"";}
    /**
     * The first matching group wins, so "remedio com agua" is filed as Medicamento, not Saúde.
     * Text that matches nothing becomes Casa.
     */
    private String categoryFor(String normalized){if(normalized.contains("remedio")||normalized.contains("medicamento")||normalized.contains("comprimido")||normalized.contains("capsula"))return "Medicamento";if(normalized.contains("agua")||normalized.contains("exercicio")||normalized.contains("caminhar"))return "Saúde";if(normalized.contains("banheiro")||normalized.contains("xixi")||normalized.contains("banho"))return "Higiene";if(normalized.contains("comer")||normalized.contains("almoco")||normalized.contains("jantar"))return "Alimentação";return "Casa";}
    /**
     * Returns 1 for a name not in the list. The date regex only passes listed names, so that
     * fallback is not reached from saveRoutine.
     */
    private int monthNumber(String name){String[] months={"janeiro","fevereiro","marco","abril","maio","junho","julho","agosto","setembro","outubro","novembro","dezembro"};for(int i=0;i<12;i++)if(months[i].equals(name))return i+1;return 1;}
    /**
     * Everything up to and including the verb is removed, then the list phrase, leaving the
     * product: "adicione arroz à lista de compras" gives "arroz". When only "lista de compras"
     * itself remains, the user is asked for a product instead.
     */
    private String addShopping(String text){String item=text.trim().replaceFirst("(?iu)^.*?(adicione|adicionar|coloque|colocar|comprar)\\s+","").replaceAll("(?iu)(^|\\s+)(na|à|a)\\s+lista de compras.*$","").replaceAll("(?iu)^minha lista de compras\\s*","").trim();if(item.isEmpty()||normalize(item).equals("lista de compras"))return "Diga o produto. Por exemplo: “adicione arroz à lista de compras”.";List<ShoppingItem> items=ShoppingStore.load(this);items.add(new ShoppingItem((int)(System.currentTimeMillis()&Integer.MAX_VALUE),capitalize(item),"",false));ShoppingStore.save(this,items);return "Adicionei “"+capitalize(item)+"” à sua lista de compras.";}
    /**
     * At most six names are listed, joined by commas with "e" before the last, and the rest are
     * counted: eight items give six names followed by " e mais 2".
     */
    private String shoppingSummary(){List<ShoppingItem> items=ShoppingStore.load(this);if(items.isEmpty())return "Sua lista de compras está vazia.";StringBuilder result=new StringBuilder("Na sua lista há ").append(items.size()).append(items.size()==1?" item: ":" itens: ");int limit=Math.min(items.size(),6);for(int i=0;i<limit;i++){if(i>0)result.append(i==limit-1?" e ":", ");result.append(items.get(i).name);}if(items.size()>limit)result.append(" e mais ").append(items.size()-limit);return result.append(".").toString();}
    /**
     * Times are compared as minutes since midnight, so 14:05 is 845. An item counts for today by
     * its exact date or by its weekday, and the next one is the earliest enabled, unfinished item
     * at or after now.
     */
    private String routineSummary(){List<RoutineItem> routines=RoutineStore.load(this);Calendar now=Calendar.getInstance();int current=now.get(Calendar.HOUR_OF_DAY)*60+now.get(Calendar.MINUTE);String next=null;int bestTime=Integer.MAX_VALUE;int todayTotal=0,completed=0;for(RoutineItem item:routines){boolean applies=item.specificDate?(item.year==now.get(Calendar.YEAR)&&item.month==now.get(Calendar.MONTH)+1&&item.day==now.get(Calendar.DATE)):item.runsOnCalendarDay(now.get(Calendar.DAY_OF_WEEK));if(!applies)continue;todayTotal++;if(item.completed)completed++;int time=item.hour*60+item.minute;if(item.enabled&&!item.completed&&time>=current&&time<bestTime){bestTime=time;next=String.format(Locale.getDefault(),"%s às %02d:%02d",item.title,item.hour,item.minute);}}if(todayTotal==0)return "Você não tem tarefas marcadas para hoje.";String result="Hoje você concluiu "+completed+" de "+todayTotal+" tarefas.";return next!=null?result+" A próxima é "+next+".":result;}
    /**
     * Command words are removed, leaving the activity: "marcar caminhada como concluida" gives
     * "caminhada". The first stored routine whose normalized title contains that text, or is
     * contained in it, is marked done. An empty remainder matches nothing.
     */
    private String completeRoutine(String text){String clean=normalize(text).replace("marcar","").replace("marque","").replace("concluir","").replace("concluida","").replace("como","").replace("feito","").replace("ja fiz","").trim();List<RoutineItem> routines=RoutineStore.load(this);RoutineItem found=null;for(RoutineItem item:routines){String title=normalize(item.title);if(!clean.isEmpty()&&(title.contains(clean)||clean.contains(title))){found=item;break;}}if(found==null)return "Não encontrei essa atividade. Diga o nome como aparece em Minhas Rotinas.";found.completed=true;RoutineStore.save(this,routines);return "Muito bem! Marquei “"+found.title+"” como concluída.";}

    /**
     * Without the microphone permission, this method only asks for it and returns.
     * onRequestPermissionsResult calls it again once the permission is granted. The catch covers
     * phones where no activity handles the recognizer intent.
     */
    private void startVoiceInput(){if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},REQUEST_MICROPHONE);return;}Intent intent=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,"pt-BR");intent.putExtra(RecognizerIntent.EXTRA_PROMPT,"O que deseja organizar?");try{startActivityForResult(intent,REQUEST_SPEECH);}catch(Exception e){Toast.makeText(this,"O reconhecimento de voz não está disponível neste celular.",Toast.LENGTH_LONG).show();}}
    private void openVoiceSettings(){try{startActivity(new Intent("com.android.settings.TTS_SETTINGS"));}catch(Exception first){try{startActivity(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA));}catch(Exception second){Toast.makeText(this,"Abra Configurações > Acessibilidade > Conversão de texto em voz.",Toast.LENGTH_LONG).show();}}}
    /**
     * Only the first, most likely transcription is used, and it is shown as the user's own
     * message, the same as typed text.
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data);if(requestCode==REQUEST_SPEECH&&resultCode==RESULT_OK&&data!=null){ArrayList<String> voice=data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);if(voice!=null&&!voice.isEmpty())process(voice.get(0),true);}}
    /**
     * The grants array is empty when the permission dialog is dismissed, and that case, like a
     * denial, leaves voice input off.
     */
    @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grants){super.onRequestPermissionsResult(requestCode,permissions,grants);if(requestCode==REQUEST_MICROPHONE&&grants.length>0&&grants[0]==PackageManager.PERMISSION_GRANTED)startVoiceInput();}

    /**
     * Spoken replies go through MaleOfflineVoice at the speed saved in AppSettingsStore, not
     * through the speech field.
     */
    private void addUserMessage(String text){addBubble(text,true);}private void addAgentMessage(String text,boolean spoken){addBubble(text,false);if(spoken)MaleOfflineVoice.speak(this,text,AppSettingsStore.voiceSpeed(this),null);}
    /**
     * User bubbles align to the end and agent bubbles to the start, with a 54dp gap on the
     * opposite side. The scroll is posted so it runs after layout has measured the new bubble,
     * which makes the newest message visible.
     */
    private void addBubble(String value,boolean user){LinearLayout wrapper=new LinearLayout(this);wrapper.setGravity(user?Gravity.END:Gravity.START);TextView bubble=text(value,15,user?Color.WHITE:UiKit.INK);bubble.setLineSpacing(dp(2),1);bubble.setPadding(dp(15),dp(11),dp(15),dp(11));bubble.setBackground(user?UiKit.gradient(UiKit.PURPLE,UiKit.MAGENTA,18,this):UiKit.rounded(Color.WHITE,18,this));if(!user)UiKit.lift(bubble,1);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);params.setMargins(user?dp(54):0,dp(7),user?0:dp(54),0);wrapper.addView(bubble,params);messages.addView(wrapper,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));bubble.setAlpha(0f);bubble.setTranslationY(dp(10));bubble.animate().alpha(1f).translationY(0f).setDuration(240).start();conversationScroll.post(()->conversationScroll.fullScroll(ScrollView.FOCUS_DOWN));}
    private Button smallButton(String label,int background,int textColor){Button button=new Button(this);button.setText(label);button.setTextColor(textColor);button.setTextSize(20);button.setAllCaps(false);button.setPadding(0,0,0,0);button.setMinWidth(0);button.setMinHeight(0);button.setBackground(UiKit.ripple(background,Color.argb(70,255,255,255),17,this));return button;}
    /**
     * This reverses extractDays for display, using the accented weekday names. Masks other than
     * 127, 62 and 65 are listed by name, so 10 gives "segunda, quarta".
     */
    private String daysLabel(int mask){if(mask==127)return "todos os dias";if(mask==62)return "de segunda a sexta";if(mask==65)return "no fim de semana";String[] names={"domingo","segunda","terça","quarta","quinta","sexta","sábado"};StringBuilder result=new StringBuilder();for(int i=0;i<7;i++)if((mask&(1<<i))!=0){if(result.length()>0)result.append(", ");result.append(names[i]);}return result.toString();}
    /**
     * NFD splits accented letters into a base letter plus combining marks, which \p{M} then
     * removes. Runs of whitespace are also collapsed, so "Amanhã  às" becomes "amanha as".
     */
    private String normalize(String value){return Normalizer.normalize(value.toLowerCase(new Locale("pt","BR")),Normalizer.Form.NFD).replaceAll("\\p{M}","").replaceAll("\\s+"," ").trim();}
    private String capitalize(String value){if(value.isEmpty())return value;return value.substring(0,1).toUpperCase(new Locale("pt","BR"))+value.substring(1);}
    /**
     * A network only counts as online if it has internet capability and has also been validated.
     */
    private boolean isOnline(){ConnectivityManager connectivity=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);if(connectivity==null)return false;NetworkCapabilities capabilities=connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());return capabilities!=null&&capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)&&capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);}
    @Override public void onInit(int status){if(status==TextToSpeech.SUCCESS){int result=NaturalVoice.configure(this,speech,false);speechReady=result!=TextToSpeech.LANG_MISSING_DATA&&result!=TextToSpeech.LANG_NOT_SUPPORTED;}}
    /**
     * The engine is stopped before shutdown and released before super.onDestroy, so no speech
     * outlives the activity.
     */
    @Override protected void onDestroy(){if(speech!=null){speech.stop();speech.shutdown();}super.onDestroy();}
    private TextView text(String value,float size,int color){TextView text=new TextView(this);text.setText(value);text.setTextSize(size);text.setTextColor(color);return text;}
    private int dp(int value){return UiKit.dp(this,value);}
}

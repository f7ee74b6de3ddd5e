import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class GameMenu implements CommandListener{
    /**
     * Every show method rebuilds both commands, so the identity checks in commandAction match only
     * the pair from the most recently shown form.
     */
    Command reviveCommand,rankCommand;
    Form gameOverForm,rankForm,exitForm;
    Form endForm;

    String smsPrefix;
    // selects which set of SMS codes the constructor uses
    String configKey = "1630";

    String strToken;
    /**
     * The constructor fills these from configKey. A key that matches no branch leaves all of them
     * null, and only the first branch sets extraCode.
     */
    String rankCode,nextCode,extraCode,exitCode;


    /**
     * Only loadStage clears this, when a new stage score beats the stored one; while it is true no
     * next-stage message is shown.
     */
    boolean stageLocked = true;
    boolean pendingReset = false;
    /**
     * Holds the one-byte record for stageScore. loadStage replaces it with the array from
     * getRecord, and saveStage writes element 0 of whatever array it holds then.
     */
    byte[] scoreBuffer = new byte[1];
    byte stageScore = 0;

    int score = 0;

    public GameMenu()
    {
        // With configKey as initialised, the "1630" branch is the one that applies.
        if (configKey.compareTo("9158888") == 0)
        {
            smsPrefix = "H0014 ";
            rankCode = "9032 0010 ";
            nextCode = "9032 0001 ";
            exitCode = "9032 0001 ";
            extraCode = "9032 0001 ";

        }

        else if (configKey.compareTo("31237944000") == 0)
        {
            smsPrefix = "F";
            rankCode = "YXX15 ";
            nextCode = "YXG15 ";
            exitCode = "YXG15 ";
        }

        else if (configKey.compareTo("1630") == 0)
        {
            smsPrefix = "mv0004 ";
            rankCode = " 00010 ";
            nextCode = " 00002 ";
            exitCode = " 00001 ";
        }

        else if (configKey.compareTo("6299550") == 0)
        {
            smsPrefix = "D";
            rankCode = "00010 ";
            nextCode = "00002 ";
            exitCode = "00001 ";
        }

        else if (configKey.compareTo("238846892") == 0)
        {
            smsPrefix = "008";
            rankCode = "301060WR010080";
            nextCode = "301002WR010080 ";
            exitCode = "301030WR010080 ";
        }
    }


    public void commandAction(final Command c, final Displayable d) {
        // Only events from the displayable held in endForm are handled; commands from any other
        // displayable have no effect here.
        if (d == endForm) {
                if (c == rankCommand)
                {
                    // The rank command stores progress, clears pendingReset and returns to the
                    // game canvas; the other command ends the MIDlet.
                    saveStage();
                    pendingReset = false;
                    GameMidlet.display.setCurrent(GameMidlet.gameCanvas);
                }//end ok

                else if (c == reviveCommand)
                {
                    GameMidlet.quit();

                }//end cancel
        }



    }//end commandAction() method

    public boolean sendSms(String destinationAddress, String payload) {
        boolean result = true;
        MessageConnection smsconn = null;
        try {

            String str = "sms://" + destinationAddress;
            smsconn = (MessageConnection) Connector.open(str);
            TextMessage txtmessage = (TextMessage) smsconn.newMessage(
                    MessageConnection.TEXT_MESSAGE);
            txtmessage.setAddress(str);
            txtmessage.setPayloadText(new StringBuffer().append("LSO").append(payload).toString());

            smsconn.send(txtmessage);

        } catch (Throwable t) {
            result = false;

        }
        if (smsconn != null) {
            try {
                smsconn.close();
                return result;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public void showGameOver()
    {
        gameOverForm = new Form("游戏结束");

        // The name field accepts up to 10 characters of any kind.
        TextField nameInput = new TextField("输入玩家名字:","",10, TextField.ANY);

        gameOverForm.append(nameInput);
        gameOverForm.append("点击排名将获得系统战绩评估并退出，资费1元；" +
                            "点击复活人物将在原地满血复活，资费1元。");

        rankCommand = new Command("排名", Command.ITEM, 1);
        reviveCommand = new Command("复活", Command.BACK, 1);
        gameOverForm.addCommand(rankCommand);
        gameOverForm.addCommand(reviveCommand);
        gameOverForm.setCommandListener(this);
        GameMidlet.display.setCurrent(gameOverForm);
    }

    public void showExitPrompt()
    {
        exitForm = new Form("是否退出游戏？");

        exitForm.append("点击排名则发送短信获得系统战绩评估并有机会获得神秘礼品，点击取消则直接退出游戏，短信发送成功收费1元。");

        rankCommand = new Command("排名", Command.ITEM, 1);
        reviveCommand = new Command("取消", Command.CANCEL, 1);
        exitForm.addCommand(rankCommand);
        exitForm.addCommand(reviveCommand);
        exitForm.setCommandListener(this);
        GameMidlet.display.setCurrent(exitForm);
    }



    public void saveStage()
    {
        try
        {
            // Passing true creates the store when it is missing. An existing record 1 is
            // overwritten with stageScore, but for an empty store stageScore is first forced to 1,
            // so a first save stores 1.
            RecordStore rs = RecordStore.openRecordStore("STAGE",true);

            scoreBuffer[0] = stageScore;

            if (rs.getNumRecords() > 0)
            {
                rs.setRecord(1,scoreBuffer,0,scoreBuffer.length);
            }
            else
            {
                stageScore = 1;
                scoreBuffer[0]=stageScore;
                rs.addRecord(scoreBuffer,0,scoreBuffer.length);
            }

            rs.closeRecordStore();

        }
        catch(Exception e)
        {
            // Failures are printed and swallowed, so callers cannot tell whether progress was
            // stored.
            e.printStackTrace();
        }

    }

    public void loadStage()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("STAGE",true);

            if (rs.getNumRecords() > 0)
            {
                // Progress counts only when stageScore beats the stored byte and exceeds 5: stored
                // 3 with stageScore 6 unlocks and writes 6, while stored 6 with stageScore 6 stays
                // locked.
                scoreBuffer = rs.getRecord(1);

                if (stageScore > scoreBuffer[0] && stageScore > 5)
                {
                    stageLocked = false;
                    scoreBuffer[0] = stageScore;
                    rs.setRecord(1,scoreBuffer,0,scoreBuffer.length);
                }
                else
                {
                    stageLocked = true;
                }

            }
            else
            {
                // An empty store gets its first record from the current stageScore, and
                // stageLocked keeps its previous value.
                scoreBuffer[0]=stageScore;
                rs.addRecord(scoreBuffer,0,scoreBuffer.length);
            }

            rs.closeRecordStore();

        }
        catch(Exception e)
        {

        }
        // Runs even after a swallowed store error, using whatever stageLocked held before.
        if (!stageLocked)
        {
            GameMidlet.gameCanvas.setMessage("您想进入下一关吗？点击确定发送短信进入下一关，点击取消退出游戏。发送成功收费1元。请按任意键！",5);
        }
    }

    public void showRankMenu() {
        rankForm = new Form("排名");
        rankForm.append("点击排名将获得战绩评估，资费1元；点击退出将退出游戏。");
        rankCommand = new Command("排名", Command.ITEM, 1);
        reviveCommand = new Command("退出", Command.EXIT, 1);
        rankForm.addCommand(rankCommand);
        rankForm.addCommand(reviveCommand);
        rankForm.setCommandListener(this);
        GameMidlet.display.setCurrent(rankForm);
    }

}//end class()

package es.garriren.netip.service_tasks.rabbit_mq;

import com.google.gson.Gson;

import es.garriren.netip.service_tasks.server_actions.DataConnection;
import es.garriren.netip.service_tasks.server_actions.ServerActions;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Logger;

class RabbitMQExecute extends Thread {

    private final DataConnection[] list;
    private final RabbitMQPublish rabbitMQPublish;

    RabbitMQExecute(DataConnection[] list, RabbitMQPublish rabbitMQPublish) {
        
        this.list               = list;
        this.rabbitMQPublish    = rabbitMQPublish;
    }

    @Override
    public void run() {

        Logger.d(
            this,
            "run",
            "start process."
        );

        try {
            ServerActions serverActions = new ServerActions();

            for (DataConnection dc : list) {
                if (dc.isReply() || String.valueOf(dc.getSource()).equals(Constants.PLAYER_ID)) {
                    Logger.d(
                        this,
                        "run",
                        "Discard message, it is reply or I'm the source"
                    );
                    continue;
                }

                dc = serverActions.executeAction(dc, ServerActions.ACTION_FROM.RABBIT_MQ);

                String toQueue = dc != null ? dc.getQueueResponse() : "";

                if (toQueue != null && toQueue.length() > 0 && rabbitMQPublish != null) {

                    try {
                        String messageToPublish = new Gson().toJson(dc);

                        rabbitMQPublish.rabbitPublish(toQueue, messageToPublish);
                    } catch (Exception e) {
                        Logger.e(
                            this,
                            "run",
                            "Error while generating JSON or publishing response."
                        );
                    }
                }
            }

            Logger.d(
                this,
                "run",
                "end process."
            );

        } catch (Exception e) {
            Logger.e(
                this,
                "run",
                "Error getting server actions instance.",
                e
            );
        }
    }
}

package es.garriren.netip.service_tasks.rabbit_mq;

interface RabbitMQPublish {

    void rabbitPublish(String queue, String message);
}

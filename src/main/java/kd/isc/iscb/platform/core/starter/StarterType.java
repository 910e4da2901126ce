/*
 * Maps each MQ starter kind to its consumer class and to the message key carrying the number.
 * AbstractMqStarter uses getNumberKey for validation, for the log's number field and in start, and
 * stores the constant name as the log's function.
 */
package kd.isc.iscb.platform.core.starter;

public enum StarterType {
    START_SERVICE_PROCESS {
        public AbstractMqStarter getStarter() {
            return new MqServiceProcessStarter();
        }
        public String getNumberKey(){
            return "service_process_number";
        }
    },
    START_DATA_COPY {
        public AbstractMqStarter getStarter() {
            return new MqDataCopyStarter();
        }
        public String getNumberKey(){
            return "trigger_number";
        }
    },
    INVOKE_EXTERNAL_API {
        public AbstractMqStarter getStarter() {
            return new MqExternalApiStarter();
        }
        public String getNumberKey(){
            return "external_api_number";
        }
    },
    INVOKE_SCRIPT_API {
        public AbstractMqStarter getStarter() {
            return new MqScriptApiStarter();
        }
        public String getNumberKey(){
            return "script_api_number";
        }
    };

    /**
     * Returns a new starter instance on each call.
     */
    public abstract AbstractMqStarter getStarter();

    public abstract String getNumberKey();
}

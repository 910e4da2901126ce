/*
 * Holds the shared keys and formatting marks used when API definitions are exported into an XML
 * document template. Most constants name fields that are read from API and metadata records, or
 * entries that are written into the template's data map. The character and mark constants shape
 * the indented field names and the multi-line JSON sample text.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.apixml;

public interface Const {

    String TITLE = "title";
    String URL = "url";
    String CALL_METHOD = "call_method";
    String CONTENT_FORMAT = "content_format";

    String INPUT_TABLE = "input_table";
    String OUTPUT_TABLE = "output_table";

    String INPUT_SAMPLE = "inputSample";
    String OUTPUT_SAMPLE = "outputSample";


    String COMPLEXMODEL = "complexModel";
    String ENUM = "ENUM";

    String INDEX = "index";
    String FIELD = "field";
    String DATATYPE = "dataType";
    String DESC = "desc";

    String PK = "pk";
    String JK = "jk";
    String NEED = "need";

    /**
     * These are operation values; EXECUTE is compared against the API record's operation field
     * when deciding inputs and the sample form.
     */
    String PUSH = "PUSH";

    String EXECUTE = "EXECUTE";

    String TRANSFER = "TRANSFER";
    String PULL = "PULL";

    String NAME = "name";
    String ID = "id";
    String NUMBER = "number";


    String MAPPING_SRC_COLOUM = "mapping_src_column";
    String MAPPING_TAR_COLOUM = "mapping_tar_column";

    String PARAMS_NAME = "params_name";
    String PARAMS_DATA_TYPE = "params_data_type";
    String PARAMS_LABEL = "params_label";

    String EXECUTION_TYPE = "execution_type";
    String DATA_COPY_ID = "data_copy_id";


    String INPUT_IS_ARRAY = "input_is_array";
    String DEFAULT_VALUE = "default_value";
    // 输出参数
    String OUTPUT_IS_ARRAY = "output_is_array";
    String ISARRAY = "isArray";
    String PROP_NAME = "prop_name";

    String INPUT_FIELD = "input_field";
    String OUTPUT_FIELD = "output_field";

    String PROP_ENTRYENTITY = "prop_entryentity";                   //数据模型 - 字段分录

    String DATA_SCHEMA = "data_schema";
    String INPUTS = "inputs";

    String INPUT_DATA_TYPE = "input_data_type";
    String INPUT_DESCRIPTION = "input_description";
    String INPUT_IS_PK = "input_is_pk";
    String INPUT_IS_REQUIRED = "input_is_required";
    String INPUT_IS_JUDGE_KEY = "input_is_judge_key";

    String PROP_LABLE = "prop_label";
    String IS_PRIMARY_KEY = "is_primary_key";
    String REQUIRED = "required";
    String PROP_CUSTOMIZE = "prop_customize";                       //补充 - 复杂模型


    String OUTPUTS = "outputs";
    String OUTPUT_DATA_TYPE = "output_data_type";
    String OUTPUT_DESCRIPTION = "output_description";

    String OPERATION = "operation";
    String DATA_TYPE = "data_type";
    String TYPE = "type";

    String SOURCE_SCHEMA = "source_schema";
    String TARGET_SCHEMA = "target_schema";
    String SCHEMA_ID = "schema_id";

    String PARAM_ENTRIES = "param_entries";

    String MAPPING_ENTRIES = "mapping_entries";
    /**
     * Pretty-printed JSON indents with this tab, which is swapped for TABLE_FOUR_SPACE so that
     * sample indentation becomes four spaces.
     */
    String TABLE_MARK_THREE = "\t";
    /**
     * Replaces each newline in sample text. It closes the current Word text run and paragraph,
     * then opens a new paragraph starting with two full-width spaces, so a multi-line sample shows
     * as separate lines.
     */
    String TABLE_MARK_TWO = "</w:t></w:r>　</w:p><w:p><w:r><w:t>　　";
    String TABLE_MARK_FOUR = "\n";
    String TABLE_FOUR_SPACE = "    ";
    String COMMA = ",";
    String DOT = ".";
    char TABLE_MARK_DOT = '.';
    char TABLE_MARK_ONE = '　';
    String TABLE_MARK_TWO_SPACE = "　　";
    /**
     * These are box-drawing branch characters for tree-shaped field listings.
     */
    char TABLE_MARKI_ONE = '├';
    char TABLE_MARKI_TWO = '└';
    /**
     * Stored in the pk, need and jk cells when the flag is true; otherwise null is stored.
     */
    char Y = 'Y';

}

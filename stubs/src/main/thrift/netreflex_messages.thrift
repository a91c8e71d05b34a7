// Messages shared by the Insta service and its callers, written from the calls the dao,
// configuration and query packages make on them.
namespace java netreflex.messages

// How the values of one measure are combined over bins and tuples: SUM adds double values,
// OR merges byte-array values bit by bit.
enum OpCodes {
  SUM = 1,
  OR = 2
}

// The kind of bins a query reads; its name is the bin type (bin source) of a cube.
enum Service {
  SERVICE_SE_BIN = 1,
  SERVICE_DME_TREND_BIN = 2
}

// The id<->name mapping types of Insta. SNT_NONE is the virtual type whose ids are the names.
enum StringNameType {
  SNT_NONE = 0,
  SNT_SERVICE_ACCOUNT = 1,
  SNT_DELIVERY_NODE = 2
}

// A measure under a filter; the key of the value maps of a reply.
struct MF {
  1: string measure,
  2: string filter
}

// Requests and replies of the Insta service, written from the calls of the dao and core packages.
include "netreflex_messages.thrift"

namespace java insta.messages

// A closed range [start, finish] of the hash values of the distribution keys.
struct HashRange {
  1: i32 start,
  2: i32 finish
}

// Limits a query to the records whose distribution keys hash into one of the ranges.
struct DistributionInfo {
  1: list<HashRange> hashRanges,
  2: list<string> distributionKeys
}

// Optional query settings: the bin type (bin source) to read and its aggregation interval.
struct OptionalParams {
  1: optional string binType,
  2: optional i64 aggrInterval
}

// One bin type of a bin class with the first and last persisted bin times.
struct BinType {
  1: string binType,
  2: i64 minTs,
  3: i64 maxTs,
  4: i64 aggrInterval
}

// One page of tuples by bin time; nextTimeStamp starts the next page, -1 after the last one.
struct TupleVal {
  1: map<i64, list<list<i32>>> timeTupleList,
  2: i64 nextTimeStamp
}

// Aggregated values: value j of every measure belongs to tuple j.
struct GenericTrafficVal {
  1: list<list<i32>> tuples,
  2: map<netreflex_messages.MF, list<double>> doubleValues,
  3: map<netreflex_messages.MF, list<binary>> byteArrayValues
}

// The time series of one tuple and measure: one value per time stamp.
struct TupleTimeSeriesVal {
  1: list<i64> timeStamps,
  2: list<double> values,
  3: list<binary> byteArrayValues
}

// Time series: entry j of every measure's list belongs to tuple j.
struct TimeSeriesVal {
  1: list<list<i32>> tuples,
  2: map<netreflex_messages.MF, list<TupleTimeSeriesVal>> mfTimeSeries,
  3: i64 binInterval
}

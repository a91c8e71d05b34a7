// The Insta column store service, with the argument lists its callers in the dao package use.
include "netreflex_messages.thrift"
include "insta_messages.thrift"

namespace java insta

service InstaService {

  insta_messages.TupleVal getNewTupleList(1: i64 startTime, 2: string binClass, 3: string granularity,
      4: list<i32> dimensionFilter),

  insta_messages.GenericTrafficVal getAggregatedData(1: i64 startTime, 2: i64 endTime, 3: string granularity,
      4: list<netreflex_messages.MF> mfList, 5: list<list<i32>> tuples, 6: list<i32> dimensionFilter,
      7: netreflex_messages.OpCodes opCode),

  insta_messages.GenericTrafficVal getAggregatedDataVForDistributionInfo(1: i64 startTime, 2: i64 endTime,
      3: string granularity, 4: list<netreflex_messages.MF> mfList, 5: list<list<i32>> tuples,
      6: list<i32> dimensionFilter, 7: netreflex_messages.OpCodes opCode,
      8: insta_messages.DistributionInfo distributionInfo, 9: insta_messages.OptionalParams opParams),

  insta_messages.TimeSeriesVal getTimeSeriesVForDistributionInfo(1: i64 startTime, 2: i64 endTime,
      3: string granularity, 4: list<netreflex_messages.MF> mfList, 5: list<list<i32>> tuples,
      6: i32 dataPointsPeriodicity, 7: list<i32> dimensionFilter,
      8: insta_messages.DistributionInfo distributionInfo, 9: insta_messages.OptionalParams opParams),

  insta_messages.TimeSeriesVal getTimeSeriesHorizontalVForDistributionInfo(1: i64 startTime, 2: i64 endTime,
      3: i64 jobTime, 4: string granularity, 5: list<netreflex_messages.MF> mfList,
      6: list<list<i32>> tuples, 7: i32 dataPointsPeriodicity, 8: list<i32> dimensionFilter,
      9: insta_messages.DistributionInfo distributionInfo, 10: insta_messages.OptionalParams opParams),

  list<insta_messages.BinType> getAllBinTypes(1: string binClass),

  list<insta_messages.BinType> getAllBinTypesActualTime(1: string binClass),

  i64 firstBinPersistedTime(1: netreflex_messages.Service serviceType, 2: string binClass),

  i64 firstBinPersistedTimeV(1: netreflex_messages.Service serviceType, 2: string binClass,
      3: insta_messages.OptionalParams opParams),

  i64 lastBinPersistedTime(1: netreflex_messages.Service serviceType, 2: string binClass),

  i64 lastBinPersistedTimeV(1: netreflex_messages.Service serviceType, 2: string binClass,
      3: insta_messages.OptionalParams opParams),

  i64 getClosestTimeStamp(1: i64 timeStamp),

  map<string, i32> generateAndPersistString2IdMapping(1: netreflex_messages.StringNameType type,
      2: list<string> names),

  map<string, i32> generateAndPersistString2IdMappingNoReserve(1: netreflex_messages.StringNameType type,
      2: list<string> names),

  map<string, i32> generateAndPersistString2IdMappingXML(1: string type, 2: list<string> names),

  map<i32, string> retrieveId2StringMapping(1: netreflex_messages.StringNameType type, 2: list<i32> ids),

  map<i32, string> retrieveId2StringMappingXML(1: string type, 2: list<i32> ids)
}

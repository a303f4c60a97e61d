// Preloaded into npm's pouchdb-server (node -r) for the replication test. Couchbase Lite sends a
// pull's Sync Gateway channels in the body of POST /db/_changes; express-pouchdb hands filter
// functions only the query string, so the channels are copied there for the filter
// sync_gateway/bychannel (a design document the test stores on the server).
var path = require('path');
var utils = require(require.resolve('express-pouchdb/lib/utils', {paths: [path.dirname(require('fs').realpathSync(process.argv[1]))]}));
var makeOpts = utils.makeOpts;
utils.makeOpts = function (req, opts) {
  if (req.body && req.body.channels && opts && opts.query_params) {
    opts.query_params.channels = req.body.channels;
  }
  return makeOpts(req, opts);
};

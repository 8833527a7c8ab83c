// Stand-in for the maker's cloud code: the one function that the app calls.
// sendPush({userTo, message}) pushes the message to the installations of the user userTo.
Parse.Cloud.define('sendPush', async (request) => {
  const { userTo, message } = request.params;
  const installations = new Parse.Query(Parse.Installation);
  installations.equalTo('user', Parse.User.createWithoutData(userTo));
  await Parse.Push.send({ where: installations, data: { alert: message } }, { useMasterKey: true });
  return 'Push sent';
});
